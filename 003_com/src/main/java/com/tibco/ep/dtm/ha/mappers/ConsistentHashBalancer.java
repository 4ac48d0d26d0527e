package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.admin.Report;
import com.tibco.ep.dtm.ha.notifiers.ClusterNodeNotifier;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The partitions of an availability zone placed on a consistent hash ring.
 * Each partition has a number of virtual partitions (its clones) on the ring;
 * data goes to the partition of the first virtual partition at or after the
 * hash of its key. A zone gets as many partitions as it has running nodes, up
 * to the number of partitions of its {@link DynamicDataDistributionPolicy}.
 * <p>
 * One balancer per availability zone, kept in this engine. This node owns
 * every partition: re-balancing adds partitions as nodes join, and never
 * moves data.
 */
public final class ConsistentHashBalancer {

    /** The balancers of this engine by availability zone name. */
    static final Map<String, ConsistentHashBalancer> m_balancerHash = new ConcurrentHashMap<>();

    static final Logger m_logger = LoggerFactory.getLogger(ConsistentHashBalancer.class);

    static final String NODE_NOT_ACTIVE = "Node %s is not active, availability zone %s cannot be restored from it";

    private final PartitionBalancer m_pb;
    private final String m_availabilityZoneName;
    private final List<String> m_partitions = new ArrayList<>();
    /** Virtual partitions by their hash. */
    private final TreeMap<Integer, VirtualPartition> m_ring = new TreeMap<>();
    private volatile boolean m_rebalancing;

    private ConsistentHashBalancer(PartitionBalancer pb, String availabilityZoneName) {
        m_pb = pb;
        m_availabilityZoneName = availabilityZoneName;
    }

    /**
     * Starts tracking the nodes of the cluster on this node, once.
     */
    public static void initializeNotifier() {
        if (ManagedObject.cardinality(ClusterNodeNotifier.class) == 0) {
            new ClusterNodeNotifier();
        }
    }

    /**
     * Creates the balancer of a zone, with its partitions enabled, replacing
     * the zone's earlier balancer.
     *
     * @param pb the zone's partition balancer
     * @param zone the availability zone
     * @throws HighAvailabilityException the zone has no dynamic data distribution policy
     */
    static void create(PartitionBalancer pb, AvailabilityZone zone) throws HighAvailabilityException {
        final DynamicDataDistributionPolicy policy = policy(zone);
        final ConsistentHashBalancer balancer = new ConsistentHashBalancer(pb, zone.getName());
        balancer.addPartitions(zone, policy, policy.getpartitionProperties().getEnableAction());
        m_balancerHash.put(zone.getName(), balancer);
        m_logger.debug("zone:{} partitions:{}", zone.getName(), balancer.m_partitions);
    }

    /**
     * @param availabilityZoneName the zone name
     * @return the zone's balancer, or null
     */
    public static ConsistentHashBalancer get(String availabilityZoneName) {
        return m_balancerHash.get(availabilityZoneName);
    }

    /**
     * The virtual partition a key hashes to.
     *
     * @param availabilityZoneName the zone name
     * @param keyData the key bytes
     * @param keyLen the number of key bytes used
     * @return the virtual partition, or null if the zone has no partitions
     */
    static VirtualPartition getPartition(String availabilityZoneName, byte[] keyData, int keyLen) {
        final ConsistentHashBalancer balancer = m_balancerHash.get(availabilityZoneName);
        return balancer == null ? null : balancer.find(MurmurHash3.hash(keyData, keyLen));
    }

    /**
     * @return the names of the zone's partitions
     */
    public synchronized String[] getPartitions() {
        return m_partitions.toArray(new String[0]);
    }

    /**
     * @return true while partitions are re-balanced
     */
    public boolean isRebalancing() {
        return m_rebalancing || m_pb.isRebalancing();
    }

    /**
     * Report the zone's partitions.
     *
     * @return the report
     */
    public synchronized Report report() {
        final Report report = new Report("Availability zone " + m_availabilityZoneName);
        final Map<String, Integer> clones = new TreeMap<>();
        for (VirtualPartition v : m_ring.values()) {
            clones.merge(v.m_name, 1, Integer::sum);
        }
        for (String name : m_partitions) {
            final Partition p = PartitionManager.getPartition(name);
            report.add("partition " + name + ": " + p.getCurrentState() + " on " + p.getActiveNode()
                    + ", " + clones.getOrDefault(name, 0) + " virtual partitions");
        }
        return report;
    }

    /**
     * Asks the partition balancer to re-balance after a node joined or left.
     *
     * @param pb the partition balancer
     * @param nodeAction the node action
     */
    void rebalancePartitions(PartitionBalancer pb, NodeAction nodeAction) {
        pb.rebalancePartitions(nodeAction);
    }

    /**
     * Re-balance after a node joined: the partitions the new node count
     * allows are added.
     */
    void rebalanceAdd(AvailabilityZone zone, Partition.Properties properties, PartitionManager.EnableAction enableAction)
            throws HighAvailabilityException {
        m_rebalancing = true;
        try {
            addPartitions(zone, policy(zone), enableAction);
        } finally {
            m_rebalancing = false;
        }
    }

    /**
     * Re-balance after a node left: this node keeps every partition, so only
     * the known nodes change.
     */
    void rebalanceRemove(AvailabilityZone zone, Partition.Properties properties, PartitionManager.EnableAction enableAction)
            throws HighAvailabilityException {
        m_pb.setKnownNodes(knownNodes(zone, policy(zone)));
    }

    /**
     * Re-balance asked for by an administrator: every partition of the zone
     * is enabled again with the given action, restored from the given node
     * if there is one.
     */
    void rebalanceAdmin(AvailabilityZone zone, Partition.Properties properties, PartitionManager.EnableAction enableAction)
            throws HighAvailabilityException {
        final String from = properties.getRestoreFromNode();
        if (from != null && !Arrays.asList(ClusterNodeNotifier.activeNodes()).contains(from)) {
            final String message = String.format(NODE_NOT_ACTIVE, from, m_availabilityZoneName);
            m_logger.warn(message);
            throw new HighAvailabilityException(message);
        }
        m_rebalancing = true;
        try {
            for (String name : getPartitions()) {
                PartitionManager.getPartition(name).enable(enableAction);
            }
        } finally {
            m_rebalancing = false;
        }
    }

    /**
     * Disables the zone's partitions and removes this balancer.
     *
     * @param policy the zone's policy
     */
    void deactivatePartitions(DynamicDataDistributionPolicy policy) {
        for (String name : getPartitions()) {
            PartitionManager.getPartition(name).disable(policy.getpartitionProperties().getDisableAction());
        }
        m_balancerHash.remove(m_availabilityZoneName, this);
    }

    /**
     * Adds the partitions that the zone's running nodes allow and enables them.
     */
    private void addPartitions(AvailabilityZone zone, DynamicDataDistributionPolicy policy,
            PartitionManager.EnableAction enableAction) {
        final String[] nodes = knownNodes(zone, policy);
        final long count = Math.max(1, Math.min(policy.getNumberOfPartitions(), nodes.length));
        final List<String> added = new ArrayList<>();
        synchronized (this) {
            for (long i = m_partitions.size(); i < count; i++) {
                final String name = m_availabilityZoneName + "_" + i;
                m_partitions.add(name);
                added.add(name);
                for (long clone = 0; clone < policy.getNumberOfClones(); clone++) {
                    final byte[] key = (name + ":" + clone).getBytes(StandardCharsets.UTF_8);
                    final int hash = MurmurHash3.hash(key, key.length);
                    m_ring.putIfAbsent(hash, new VirtualPartition(name, hash));
                }
            }
        }
        for (String name : added) {
            PartitionManager.getPartition(name).enable(enableAction);
        }
        m_pb.setKnownNodes(nodes);
    }

    private synchronized VirtualPartition find(int hash) {
        if (m_ring.isEmpty()) {
            return null;
        }
        final Map.Entry<Integer, VirtualPartition> e = m_ring.ceilingEntry(hash);
        return (e != null ? e : m_ring.firstEntry()).getValue();
    }

    /**
     * The running nodes that belong to the zone: those it lists and those the
     * policy gives a region type.
     */
    private static String[] knownNodes(AvailabilityZone zone, DynamicDataDistributionPolicy policy) {
        final List<String> zoneNodes = Arrays.asList(zone.getNodes());
        final List<String> nodes = new ArrayList<>();
        for (String node : ClusterNodeNotifier.activeNodes()) {
            if (zoneNodes.contains(node) || policy.getNodeType(node) != null) {
                nodes.add(node);
            }
        }
        return nodes.toArray(new String[0]);
    }

    private static DynamicDataDistributionPolicy policy(AvailabilityZone zone) throws HighAvailabilityException {
        return (DynamicDataDistributionPolicy) zone.getDataDistributionPolicy();
    }
}
