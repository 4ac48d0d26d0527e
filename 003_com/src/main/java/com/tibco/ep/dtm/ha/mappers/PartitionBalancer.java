package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.swbuiltin.EngineServices;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.admin.Report;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the data partitions for the given availability zone.
 * This is the primary manager of a ConsistentHashBalancer, which
 * is responsible for a given availability zone.
 */
@Managed
@KeyList(keys={
        @Key(
                name="ByAvailabilityZone",
                unique=true,
                ordered=false,
                fields={"availabilityZone"})
})
public class PartitionBalancer {

    // Key field of the unique ByAvailabilityZone key, so there is at most one balancer per zone;
    // it is set only by the constructor.
    final AvailabilityZone availabilityZone;
    // Copy of the zone name taken at construction; it is the key for every ConsistentHashBalancer
    // lookup below.
    final String availabilityZoneName;

    // Stays empty until initialize runs; deactivatePartitions and cleanup delete it before
    // deleting this balancer so that it does not outlive it.
    private RebalanceNodeNotifier m_nodeNotifier;

    static final Logger m_logger = LoggerFactory.getLogger(PartitionBalancer.class);

    /**
     * True if the data in the availability zone is being re-balanced, meaning
     * that partitions are moving around nodes.
     */
    private boolean m_rebalancing;

    /**
     * Despite the name of this variable, this list may not be
     * a list of every node in its availability zone.
     */
    private String[] knownNodes = new String[0];

    /**
     * Find or create a PartitionBalancer for the given availability zone. Note
     * that this call will not create the set of partitions and notify the ConsistentHashBalancer used
     * by this class that partitions are active and ready to be used. That part of
     * the process is done via a call to {@link #initializePartitions(AvailabilityZone)}, which
     * has to be called later.
     *
     * @param availabilityZone The availability zone.
     */
    public static void createPartitionBalancer(AvailabilityZone availabilityZone)
    {
        // Multiple threads or nodes may come into this code; the unique key
        // ensures only one partition balancer per availability zone.
        final KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        // Returns the existing balancer, or creates one through the key-field constructor; the
        // write lock makes concurrent callers end up with the same object.
        final KeyQuery<PartitionBalancer> kq =
                km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        final PartitionBalancer pb =
                kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        assert(pb != null);
    }

    /**
     * Initialize the partitions that the PartitionBalancer will manage. This
     * is done after creating the PartitionBalancer.
     *
     * @param availabilityZone The availability zone.
     * @throws HighAvailabilityException Error occured.
     */
    public static void initializePartitions(AvailabilityZone availabilityZone) throws HighAvailabilityException {

        // Requires createPartitionBalancer to have run for this zone, because find does not create
        // a balancer.
        PartitionBalancer pb = find(availabilityZone);
        pb.initialize(availabilityZone);
    }

    /**
     * set the list of known nodes.
     *
     * @param knownNodes
     */
    void setKnownNodes(String[] knownNodes) {
        // Stores a copy, so later changes to the caller's array do not alter the known nodes.
        this.knownNodes = Arrays.copyOf(knownNodes, knownNodes.length);
    }

    /**
     * Get an array of nodes that are known by this node
     * though high-availability mechanisms.
     *
     * @return array of known nodes
     */
    public String[] getKnownNodes() {
        // This is the stored array itself, not a copy, and it is never null: it starts empty and
        // setKnownNodes always stores an array.
        return knownNodes;
    }

    /**
     * This must be inside a transaction
     *
     * @param availabilityZone The availability zone.
     */
    public static void deactivatePartitions(AvailabilityZone availabilityZone) {
        final ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone.getName());
        try {
            // The zone's policy must be a DynamicDataDistributionPolicy or this cast throws; a
            // failed deactivation does not stop the deletion below.
            balancer.deactivatePartitions((DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy());
        } catch (HighAvailabilityException e) {
            
        }

        final KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        final KeyQuery<PartitionBalancer> kq =
                km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // Null when no balancer exists for the zone, in which case nothing is deleted.
        final PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        if (pb != null) {
            // The notifier is empty when initialize never ran for this balancer.
            if (!ManagedObject.isEmpty(pb.m_nodeNotifier)) {
                ManagedObject.delete(pb.m_nodeNotifier);
            }
            ManagedObject.delete(pb);
        }
    }
    
    /**
     * Cleanup the partition balancer and associated data
     * 
     * Should be executed from within a transaction
     * 
     * @param availabilityZone
     */
    public static void cleanup(AvailabilityZone availabilityZone) {
        final KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        final KeyQuery<PartitionBalancer> kq =
                km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // Unlike deactivatePartitions, this leaves the hash balancer's partitions untouched and
        // expects a balancer to exist.
        final PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        if (!ManagedObject.isEmpty(pb.m_nodeNotifier)) {
            ManagedObject.delete(pb.m_nodeNotifier);
        }
        ManagedObject.delete(pb);
    }

    public static Report report(String availabilityZone) {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        // Null when no hash balancer is registered under this zone name.
        return (balancer == null) ? null : balancer.report();
    }

    public static boolean isRebalancing(String availabilityZone) {
        // This reads the ConsistentHashBalancer's state, not this object's m_rebalancing; an
        // unknown zone counts as not rebalancing.
        ConsistentHashBalancer balancer = ConsistentHashBalancer.m_balancerHash.get(availabilityZone);
        if(balancer == null) {
            m_logger.warn("could not find {} in hash", availabilityZone);
            return false;
        }
        assert (balancer != null);
        return balancer.isRebalancing();
    }

    public static String[] getPartitions(String availabilityZone) {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        return (balancer == null) ? null : balancer.getPartitions();
    }

    /**
     * Re-partition data in an availability zone. This method returns immediately
     * while the rebalance work is activated.
     *
     */
    @Asynchronous
    public void asyncRebalance(long numberofthreads, long objectspertransaction, String restorefromnode, PartitionManager.EnableAction enableAction){

        // Runs later in its own transaction; the caller has already returned.
        Transaction.setTransactionDescription("asyncRebalance " + availabilityZoneName);

        // Don't start work if the engine is stopping
        m_logger.debug("asyncRebalance called for {}", availabilityZoneName);
        if (EngineServices.isStopping()){
        	return;
        }
        
        final DataDistributionPolicy policy;
        try {
            policy = availabilityZone.getDataDistributionPolicy();
        } catch (HighAvailabilityException e1) {
            m_logger.warn("Cannot re-balance, data distribution policy not set");
            return;
        }
        PartitionProperties properties = policy.getpartitionProperties();

        final Partition.Properties partitionProperties = new Partition.Properties();
        partitionProperties.forceReplication(properties.getForceReplication());
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);
        // Thread count and objects per transaction come from the arguments here, while the
        // remaining properties come from the zone's policy.
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setReplicaAudit(properties.getReplicaAudit());
        partitionProperties.setRemoteEnableAction(properties.getRemoteEnableAction());
        partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        
        // An empty string means no restore node; a null value throws here.
        if(restorefromnode.length()>0){
        	partitionProperties.restoreFromNode(restorefromnode);
        }

        final ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZoneName);
        try {
            balancer.rebalanceAdmin(availabilityZone, partitionProperties, enableAction);
        } catch (HighAvailabilityException e) {
            m_logger.warn("Availability zone '{}' re-balancing failed", availabilityZoneName, e);
            
        }
        // Queued even when rebalanceAdmin fails; this method never sets m_rebalancing to true
        // itself.
        asyncRebalanceDone();
    }

    // The parameter is bound to the availabilityZone key field, which lets getOrCreateSingleResult
    // construct a balancer; the zone must not be null.
    PartitionBalancer(@KeyField(fieldName="availabilityZone") AvailabilityZone availabilityZone){

        this.availabilityZone = availabilityZone;
        this.availabilityZoneName = availabilityZone.getName();
    }

    /**
     * See if one of the fields of the object can be used to dispatch to the right partition.
     *
     * @param obj the user object
     * @param fieldIndex the field index
     * @param fieldClass the field class
     * @return the partition name (null if not suitable for partitioning)
     */
    String getPartitionByField(Object obj, int fieldIndex, String fieldClass) {
        final ByteBuffer buf = new ByteBuffer();
        buf.getFieldData(obj,fieldIndex,fieldClass);
        final VirtualPartition vpartition =
          ConsistentHashBalancer.getPartition(availabilityZoneName, buf.array(), buf.position());
        if(vpartition == null) {
            return null;
        }
        else {
            return vpartition.m_name;
        }
    }

    /**
     * See if we can use the object's key to find the partition for dispatch.
     *
     * @param obj the object to operate on
     * @param keyName the key name
     * @return the partition name (null if not suitable for partitioning)
     */
    String getPartitionByKey(Object obj, String keyName) {
        final byte[] keyData = KeyManager.getKeyData(obj, keyName);
        final VirtualPartition vpartition =
          ConsistentHashBalancer.getPartition(availabilityZoneName, keyData, keyData.length);
        if(vpartition == null) {
            return null;
        }
        else {
            return vpartition.m_name;
        }
    }
    
    /**
     * Find the partition from the key
     *
     * @param keyData the key data
     * @param keyLen the key length
     * @return the partition for the key
     */
    Partition findPartition(byte[] keyData, int keyLen) {

        final VirtualPartition vpartition =
                ConsistentHashBalancer.getPartition(availabilityZoneName, keyData, keyLen);
        // Uses the same hash lookup as getPartitionByKey, but returns the platform Partition for
        // that name.
        if(vpartition == null) {
            return null;
        }
        return PartitionManager.getPartition(vpartition.m_name);
    }

    /**
     * Marks the availability zone as re-balancing and starts
     * asynchronous processing.
     * @param nodeAction the action performed on the node (ADDED or REMOVED)
     */
    void rebalancePartitions(NodeAction nodeAction) {
        // Set in the caller's transaction before the asynchronous work is queued, so isRebalancing
        // reports true straight away.
        m_rebalancing = true;
        asyncRebalancePartitions(nodeAction);
    }

    /**
     * this method is called by rebalancePartitions to re-partition data in an availability zone.
     * This method returns immediately while the rebalance work is activated.
     * @param nodeAction the action performed on the node (ADDED or REMOVED)
     */
    @Asynchronous
    void asyncRebalancePartitions(NodeAction nodeAction) {

        Transaction.setTransactionDescription("asyncRebalancePartitions " + availabilityZoneName);
        
        // Don't start work if the engine is stopping
        if (EngineServices.isStopping()){
            return;
        }

        // Any action other than ADD_NODE is treated as a node removal.
        if(nodeAction == NodeAction.ADD_NODE) {
            m_logger.info("Availability zone '{}' re-balancing started due to node added", availabilityZoneName);
        } else {
            m_logger.info("Availability zone '{}' re-balancing started due to node removed", availabilityZoneName);
        }

        final ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZoneName);

        DynamicDataDistributionPolicy policy = null;
        try {
            policy = (DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy();
        } catch (HighAvailabilityException e1) {
            m_logger.warn("Cannot re-balance, data distribution policy not set");
            asyncRebalanceDone();
            return;
        }
        PartitionProperties partitionProperties = policy.getpartitionProperties();
        final Partition.Properties properties = new Partition.Properties();
        properties.forceReplication(partitionProperties.getForceReplication());
        // Unlike asyncRebalance, thread count and objects per transaction come from the policy.
        properties.setObjectsLockedPerTransaction(partitionProperties.getObjectsLockedPerTransaction());
        properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
        properties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        properties.setReplicaAudit(partitionProperties.getReplicaAudit());
        properties.setRemoteEnableAction(partitionProperties.getRemoteEnableAction());

        if(nodeAction == NodeAction.ADD_NODE) {

            try {
                balancer.rebalanceAdd(availabilityZone, properties, partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
                m_logger.warn("Availability zone '{}' re-balancing failed", availabilityZoneName, e);
                
            }
        }
        else {
            try {
                // Waits one second before the removal rebalance; an interrupt only shortens the
                // wait.
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                // ignored
            }
            try {
                balancer.rebalanceRemove(availabilityZone, properties, partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
                m_logger.warn("Availability zone '{}' re-balancing failed", availabilityZoneName, e);
                
            }
        }
        // Queued even when the rebalance call fails; the early return on engine stop above skips it,
        // which leaves m_rebalancing set.
        asyncRebalanceDone();
    }

    /**
     * @return true if a re-balance is in progress
     */
    boolean isRebalancing() {
        return m_rebalancing;
    }

    /**
     * all re-balancing activity has ceased
     */
    @Asynchronous
    void asyncRebalanceDone() {

        Transaction.setTransactionDescription("asyncRebalanceDone " + availabilityZoneName);
        m_logger.info("Availability zone '{}' re-balancing completed", availabilityZoneName);
        // Cleared in a separate asynchronous transaction, after the rebalance transaction has
        // queued it.
        m_rebalancing = false;
    }

    /**
     * Used by other classes to find the
     * partition balancer from the availability
     * zone.
     *
     * @param availabilityZone The availability zone.
     * @return The partition balancer.
     */
    public static PartitionBalancer find(AvailabilityZone availabilityZone) {
        final KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        final KeyQuery<PartitionBalancer> kq =
                km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Initialize the PartitionBalancer and associate with that
     * the partitions that will be balanced.
     *
     * @throws HighAvailabilityException Error on high availability manager.
     */
    private void initialize(AvailabilityZone zone)
            throws HighAvailabilityException {

        // Deletes notifiers left over for the same zone name before creating a new one, so only
        // one notifier per zone requests rebalances.
        for (RebalanceNodeNotifier oldNotifer : ManagedObject.extent(RebalanceNodeNotifier.class))
        {
            // delete any stale notifier for this availability zone
            if(oldNotifer.getAvailabilityZoneName().equals(zone.getName())) {
                ManagedObject.delete(oldNotifer);
            }
        }

        // Create the balancer object, which will associate a balancer with the
        // given availability zone name.
        ConsistentHashBalancer.create(this, zone);

        // Created only after the hash balancer exists, so a node-loss callback finds a balancer to
        // rebalance.
        this.m_nodeNotifier = new RebalanceNodeNotifier(this);

        // Delete the notifier on shutdown
        Shutdown.deleteOnExit(m_nodeNotifier);
    }

}
