package com.melnodor.sb.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cluster-aware settings of one operator that is to run only on some nodes, zones or
 * partitions of a cluster, or that wants quorum-lost notices. Created by the operator's caretaker
 * after the operator is initialized and released with {@link #cleanup()} when the application
 * stops. A server outside a cluster is its own single active node, so every setting is satisfied
 * by it.
 */
public class ClusterAware {

    private final String operatorName;
    private final Module module;
    private final ClusterAwareIr.ClusterAwareType type;
    private final long activeNodes;
    private final String availabilityZone;
    private final String[] partitions;
    private final boolean quorumLostNotices;
    /** The notifiers registered for the operator, deleted by {@link #cleanup()}. */
    private final List<Object> notifiers = new ArrayList<Object>();

    public ClusterAware(String operatorName, Module module, ClusterAwareIr.ClusterAwareType type, long activeNodes,
                        String availabilityZone, String[] partitions, boolean quorumLostNotices) {
        this.operatorName = operatorName;
        this.module = module;
        this.type = type;
        this.activeNodes = activeNodes;
        this.availabilityZone = availabilityZone;
        this.partitions = partitions == null ? new String[0] : partitions.clone();
        this.quorumLostNotices = quorumLostNotices;
        Msg.debug("Cluster aware operator {0} in {1}: {2}", operatorName, module.getPath(), this);
        // The notifiers are made in a transaction (the caller's, or their own when the caller has none, as in a
        // container's init): the platform notifies them after it commits, once they know their module.
        new Transaction("cluster aware " + operatorName) {
            @Override
            protected void run() {
                addNotifiers();
            }
        }.execute();
    }

    private void addNotifiers() {
        // The notifier of the type starts the operator (restarts it in the module) while this
        // node is active for it, and shuts it down when it is not.
        switch (type) {
        case ACTIVE_SINGLE_NODE:
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, 1));
            break;
        case ACTIVE_MULTIPLE_NODES:
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, activeNodes));
            break;
        case ACTIVE_ZONE:
            notifiers.add(ClusterAwareAvailabilityZoneNotifier.getOrCreate(module, operatorName, availabilityZone));
            break;
        case ACTIVE_PARTITIONS:
            for (String partition : this.partitions) {
                ClusterAwarePartitionNotifier notifier = ClusterAwarePartitionNotifier.getOrCreate(module, operatorName);
                notifier.initialize(partition);
                if (!notifiers.contains(notifier)) {
                    notifiers.add(notifier);
                }
            }
            break;
        default:
            break;
        }
        if (quorumLostNotices) {
            notifiers.add(ClusterAwareQuorumNotifier.getOrCreate(module, operatorName, availabilityZone));
        }
    }

    public ClusterAwareIr.ClusterAwareType getType() {
        return type;
    }

    /** Releases what the settings registered; the object is not used afterwards. */
    public void cleanup() {
        for (Object notifier : notifiers) {
            ManagedObject.delete(notifier);
        }
        notifiers.clear();
        Msg.debug("Cluster aware operator {0} in {1} released", operatorName, module.getPath());
    }

    @Override
    public String toString() {
        switch (type) {
        case ACTIVE_MULTIPLE_NODES:
            return "active on " + activeNodes + " nodes";
        case ACTIVE_PARTITIONS:
            return "active on partitions " + Arrays.toString(partitions);
        case ACTIVE_ZONE:
            return "active in zone " + availabilityZone;
        case ACTIVE_SINGLE_NODE:
            return "active on a single node";
        default:
            return String.valueOf(type) + (quorumLostNotices ? ", quorum-lost notices" : "");
        }
    }
}
