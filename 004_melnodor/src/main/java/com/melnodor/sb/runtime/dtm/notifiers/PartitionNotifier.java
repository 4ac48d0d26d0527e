/*
 * Turns partition state changes into notifications for this engine's server, acting only when a
 * partition enters or leaves the active state. stateChange sorts the change, then an asynchronous
 * step enqueues a partition notification tuple on the control stream and calls the container
 * manager's matching active or not-active callback, in that order. Any other change, and any
 * change while the engine is stopping, is dropped. Instances are keyed by partition and engine
 * name and hold their server by reference.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.kabira.internal.Pinned;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With two key fields, uniqueness holds per pair, giving one notifier per partition per engine.
 */
@Key(name = PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY, fields = {PartitionNotifier.PARTITION_FIELD,
            PartitionNotifier.JVMNAME_FIELD })
public class PartitionNotifier extends com.kabira.platform.highavailability.PartitionNotifier {
    //  Key name
    static final String BY_PARTITION_AND_JVMNAME_KEY = "ByPartitionAndjvmName";
    //  Field names
    static final String PARTITION_FIELD = "partition";
    static final String JVMNAME_FIELD = "jvmName";
    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionNotifier.class);

    @ByReference
    private StreamBaseServer sbServer;
    final String jvmName;
    final String partition;

    public PartitionNotifier(StreamBaseServer sbServer, String engineName, String partitionName) {
        //Set up member values
        this.sbServer = sbServer;
        jvmName = engineName;
        partition = partitionName;
    }

    @Override
    protected void stateChange(Partition oldPartition, Partition newPartition) {

        if (EngineServices.isStopping()) {
            //If we're stopping its not worth the effort of trying to run this code
            return;
        }

        Partition.State oldState = oldPartition.getCurrentState();
        Partition.State newState = newPartition.getCurrentState();
        // The name is taken from the new partition view.
        String partitionName = newPartition.getName();
        // Example: a non-active state to ACTIVE calls partitionActive, and ACTIVE to any other
        // state calls partitionNotActive. ACTIVE to ACTIVE, or one non-active state to another,
        // does nothing.
        if ((newState == Partition.State.ACTIVE) && (oldState != Partition.State.ACTIVE)) {
            //The partition is becoming active
            partitionActive(partitionName, oldState, newState);
        } else if ((newState != Partition.State.ACTIVE) && (oldState == Partition.State.ACTIVE)) {
            //The partition was active, and it is NOT active any longer
            partitionNotActive(partitionName, oldState, newState);
        }
        //Do nothing for partition state changes we're not interested in
    }

    @Pinned
    private void sendSystemContainerNotificationTuple(String partitionName, Partition.State previousState,
            Partition.State currentState) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        try {
            LOGGER.debug("PartitionNotifier sending tuple for {} becoming {} from {}", partitionName, currentState,
                previousState);

            // 2 = partition notification type
            Tuple notificationTuple =
                ClusterNotificationTupleFields.newTuple(2,
                    partitionName, currentState.toString(), previousState.toString());

            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, notificationTuple);
        } catch (StreamBaseException e) {
            // A failed enqueue is only logged; the caller still runs the callback after it.
            LOGGER.warn(e.toString());
        }
    }

    @Pinned
    private void partitionActiveNotificationCallback(String name) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        sbServer.getContainerManager().partitionActive(name);
    }

    @Pinned
    private void partitionNotActiveNotificationCallback(String name) {
        assert sbServer != null : this + " having null StreamBaseServer on engine "
                + System.getProperty("com.kabira.platform.engine.name");
        sbServer.getContainerManager().partitionNotActive(name);
    }

    @Asynchronous
    private void partitionActive(String name, Partition.State previousState, Partition.State currentState) {
        // Stopping is checked again at delivery, because the engine may begin stopping after
        // stateChange ran.
        if (!EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(name, previousState, currentState);
            partitionActiveNotificationCallback(name);
        }
    }

    @Asynchronous
    private void partitionNotActive(String name, Partition.State previousState, Partition.State currentState) {
        // Same order as the active path: the tuple is enqueued first, then the not-active callback
        // runs.
        if (!EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(name, previousState, currentState);
            partitionNotActiveNotificationCallback(name);
        }
    }

    void setServer(StreamBaseServer sbServer) {
        this.sbServer = sbServer;
    }
}
