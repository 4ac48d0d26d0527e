/*
 * Keeps one managed record, keyed by name, that sets up and tears down the high-availability
 * partitioning used to replicate ArtifactManaged objects across nodes. initializeAndWait runs
 * initialize in a transaction. initialize builds a dynamic data distribution policy hashed on the
 * artifact type field, registers it with an availability zone and attaches a partition notifier to
 * each partition. initializeAndWait then polls for rebalancing, one transaction per check, until
 * it stops or the wait budget runs out. EngineReference records make each engine count once toward
 * m_initializedCount. disable(String, boolean) tears everything down only when the last engine
 * releases its reference. getActiveNode uses the same type hash to find the node that owns an
 * artifact type's partition.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage data replication between artifact distribution service nodes
 */
@Managed
@Key(name = "ByName", fields = "m_name", unique = true)
public class ArtifactReplication {

    /**
     * Identifies this engine; initialize stores it as the initializing engine, and disable and
     * resetReplicationFlags compare against it.
     */
    static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    static final String ADS_REPLICATION_NAME = "Artifact Distribution Service";
    private static final String ADS_AVAILABILITY_ZONE_SUFFIX = " Availability Zone";
    private static final String ADS_DATA_DISTRIBUTION_POLICY_SUFFIX = " Data Distribution Policy";
    /**
     * Together with the field name below, this names what the hash mapper uses: artifacts are
     * placed by hashing m_type, so every artifact of one type lands in the same partition, which
     * getActiveNode relies on.
     */
    private static final String ARTIFACT_MANAGED_OBJECT_CLASS_NAME = "com.tibco.ep.sb.ads.internal.ArtifactManaged";
    private static final String ARTIFACT_HASH_MAPPER_FIELD_NAME = "m_type";


    /**
     * ".*" matches any node name, so by default every node may host primary replicas.
     */
    private static final String DEFAULT_ACTIVE_NODE_PATTERN = ".*";
    private static final long DEFAULT_NUMBER_OF_REPLICA_NODES = 2;
    /**
     * Fixed at 8 partitions, so however many artifact types exist, their hashes spread over at
     * most 8 partitions.
     */
    private static final long NUMBER_OF_PARTITIONS = 8;

    /**
     * Poll interval for the rebalance wait; a 5 second budget allows at most five sleeps.
     */
    private static final int SLEEP_INTERVAL_MS = 1000;

    // HA log instance to write out events
    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactReplication.class);


    /**
     * Reports m_initialized. It reuses the caller's transaction when one is active and otherwise
     * runs its own. Because get() looks up the record with getOrCreate, a node without replication
     * gets a fresh, uninitialized record, and the answer is false.
     */
    public static boolean isActive() {
        if (Transaction.isActive()) {
            ArtifactReplication replication = get();
            return replication.m_initialized;
        } else {
            // run() cannot return a value, so it stores the result in m_active;
            // isReplicationActive calls execute() and then reads that field.
            return new Transaction("Check if replication is active") {
                /**
                 * isReplicationActive
                 *
                 * @return result of request, true if there is replication being used otherwise false
                 */
                boolean isReplicationActive() {
                    execute();
                    return m_active;
                }

                @Override
                protected void run() throws Rollback {
                    ArtifactReplication replication = ArtifactReplication.get();
                    m_active = replication.m_initialized;
                }

                // Parameters
                boolean m_active;
            }.isReplicationActive();
        }
    }

    static ArtifactReplication get() {
        return get(ADS_REPLICATION_NAME);
    }

    /**
     * Unique key lookup on m_name under a write lock. When no record exists, the private
     * constructor builds one with default parameters.
     */
    static ArtifactReplication get(String name) {
        KeyManager<ArtifactReplication> keyManager = new KeyManager<>();
        KeyQuery<ArtifactReplication> keyQuery =
                keyManager.createKeyQuery(ArtifactReplication.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * run() may only throw Rollback, so an ArtifactException is caught, kept in m_exception and
     * rethrown after execute() returns. The transaction still commits in that case, and initialize
     * has already undone its own count and reference changes.
     */
    static void initializeAndWait(long waitDuration, TimeUnit unit) throws ArtifactException {

        // Enable partitions
        new Transaction("Initialize artifact replication") {

            /**
             * initialize
             *
             * @throws ArtifactException if replication could not be initialized
             */
            void initialize() throws ArtifactException {
                execute();
                if (m_exception != null) {
                    throw m_exception;
                }
            }

            @Override
            protected void run() throws Rollback {
                m_exception = null;
                try {
                    ArtifactReplication.get().initialize(ENGINE_NAME);
                } catch (ArtifactException e) {
                    m_exception = e;
                }
            }

            // Parameters
            ArtifactException m_exception = null;

        }.initialize();

        // Converts the budget to milliseconds; 10 seconds gives 10000 ms, which is ten one-second
        // polls before giving up.
        long waitDurationMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
        m_logger.debug("Waiting up to {} {} for rebalancing to complete ...", waitDuration, unit);

        // Each check runs in its own short transaction, so no locks are held while this thread
        // sleeps.
        while (true) {
            if (!availabilityZoneIsReblancing()) {
                break;
            }
            //
            // Sleep for short duration
            //
            try {
                m_logger.debug("Waiting for availability zone rebalance to complete.");
                Thread.sleep(SLEEP_INTERVAL_MS);
                // An interrupted sleep skips this subtraction, so that pass does not use up any of
                // the budget.
                waitDurationMilliseconds -= SLEEP_INTERVAL_MS;
            } catch (InterruptedException e) {
            }
            // When the budget is spent, the method only logs and returns; callers continue even if
            // partitions are still moving.
            if (waitDurationMilliseconds <= 0) {
                m_logger.info("Partition rebalancing has not completed after {} {}.  Continuing", waitDuration, unit);
                break;
            }
        }

    }

    /**
     * Releases this engine's reference and asks for partition deactivation if this turns out to be
     * the last reference.
     */
    public static void shutdown() {
        get().disable(ENGINE_NAME, true);
    }

    /**
     * Runs the check in a new transaction because initializeAndWait calls it outside one.
     */
    private static boolean availabilityZoneIsReblancing() {
        return new Transaction("Check for missing artifacts") {

            /**
             * isRebalancing
             *
             * @return true if the availability zone is rebalancing, otherwise false
             */
            boolean isRebalancing() {
                execute();
                return m_isRebalancing;
            }


            @Override
            protected void run() throws Rollback {
                m_isRebalancing = get().isRebalancing();
                if (!m_isRebalancing) {
                    m_logger.debug("Rebalancing of the ADS availablity zone {} has completed.");
                }
            }

            // Parameters
            boolean m_isRebalancing;

        }.isRebalancing();

    }

    /**
     * Finds the partition by hashing the type the same way the hash mapper does. A partition that
     * is not ACTIVE is only logged, not rejected, so the returned node is whatever the partition
     * currently reports as active. A null lookup result from Node.get becomes a
     * ResourceUnavailableException.
     */
    static Node getActiveNode(final String type) {
        String activeNode = "";
        //
        // Get active partition by hash
        //
        Partition p = DataDistributionPolicy.findPartition(ArtifactManaged.class, type);
        if (p.getCurrentState() != Partition.State.ACTIVE) {
            m_logger.debug("getActiveNode({}) partition {} is in state {}",type, p.getName(), p.getCurrentState());
        }
        activeNode = p.getActiveNode();
        //
        // Get node object from artifact management service
        //
        Node targetNode = Node.get(activeNode);
        if (targetNode == null) {
            String errorMessage = MessageFormat.format("Node {0} is not available.", activeNode);
            throw new ResourceUnavailableException(errorMessage);
        }
        return targetNode;

    }

    /**
     * Called by the key query when it creates a record. The zone and policy names derive from the
     * key; for example, "Artifact Distribution Service" gives "Artifact Distribution Service
     * Availability Zone".
     */
    private ArtifactReplication(@KeyField(fieldName = "m_name") final String name) {
        m_name = name;
        m_availabilityZoneName = m_name + ADS_AVAILABILITY_ZONE_SUFFIX;
        m_dataDistributionPolicyName = m_name + ADS_DATA_DISTRIBUTION_POLICY_SUFFIX;
        m_initialized = false;
        m_initializingEngine = "";
    }

    /**
     * Before initialization there is no zone to watch, so this returns false and the wait loop
     * exits on its first check.
     */
    boolean isRebalancing() {
        if (!m_initialized) {
            return false;
        }
        // Get AV and check rebalance state.
        AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
        return av.isRebalancing();
    }

    /**
     * EngineReference.create is true only the first time an engine name registers, so repeat calls
     * from the same engine change nothing. Each new engine increments the count, but only the
     * first one builds the HA objects. For example, engines A then B give count 2, with A as the
     * initializing engine.
     */
    void initialize(String engineName) throws ArtifactException {
        m_logger.debug("Initializing ADS replication ...");

        if (!EngineReference.create(engineName)) {
            // This engine has already called initialize
            return;
        }
        m_initializedCount++;

        if (m_initialized) {
            m_logger.debug("ADS replication has already been initalized by engine {}.",
                    m_initializingEngine);
            return;
        }

        //
        // Set up the AV and DDP
        //
        try {
            DynamicDataDistributionPolicy ddp =
                    DynamicDataDistributionPolicy.getOrCreate(m_dataDistributionPolicyName);
            ddp.createHashMapperByField(ARTIFACT_MANAGED_OBJECT_CLASS_NAME, ARTIFACT_HASH_MAPPER_FIELD_NAME);
            // The replica count and node pattern come from fields, so setters called before this
            // point decide the policy's layout.
            ddp.setNumberOfReplicas(RegionType.PRIMARY, m_numberOfReplicaNodes);
            ddp.setNodePattern(RegionType.PRIMARY, m_replicationNodePattern);
            //
            // Use fixed number of partitions
            //
            ddp.setNumberOfPartitions(NUMBER_OF_PARTITIONS);
            PartitionProperties props = new PartitionProperties();
            // JOIN_CLUSTER for local enable and ENABLE_PARTITION for remote enable; both apply to
            // every partition of this policy.
            props.setEnableAction(PartitionManager.EnableAction.JOIN_CLUSTER);
            props.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
            ddp.setPartitionProperties(props);

            AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
            // Add current node so we can enable the partition
            av.addNode(System.getProperty("com.kabira.platform.node.name"), 1);
            // Register DDP with AV
            av.registerDataDistributionPolicy(ddp);
            // Create PartitionNotifier
            m_partitionNotifier = new PartitionNotifier();
            // Set the notifier for all partitions
            List<String> partitions = ddp.getPartitions();
            // The notifier is attached to every partition the policy reports, so partition events
            // all reach one object.
            for (String partitionName : partitions) {
                ddp.setPartitionNotifier(m_partitionNotifier, partitionName);
            }
        } catch (HighAvailabilityException e) {
            // On failure, the notifier is deleted and the engine reference and count are rolled
            // back, so a retry from this engine is again treated as its first; m_initialized stays
            // false.
            if (m_partitionNotifier != null) {
                ManagedObject.delete(m_partitionNotifier);
                m_partitionNotifier = null;
            }
            EngineReference.cleanup(engineName);
            m_initializedCount--;
            throw new ArtifactException("Unable to set up Artifact Distribution Service artifacts "
                    + "for replication.", e);
        }

        // Reached only when every HA call above succeeded.
        m_initialized = true;
        m_initializingEngine = engineName;
        m_logger.debug("ADS replication initialization completed");
    }

    /**
     * Single-engine teardown: only the initializing engine proceeds. It leaves the count and
     * engine references alone and deletes neither the policy nor this record.
     */
    void disable() {
        if (!m_initialized) {
            m_logger.debug("ADS replication has already been disabled.");
            return;
        }

        //
        // Only the engine that initialized the replication is allow to disable it.
        // This avoids prematurely disabling replication.
        //
        if (!m_initializingEngine.equals(ENGINE_NAME)) {
            m_logger.debug("Not disabling ADS replication from engine {} because this "
                            + "engine did not initialize ADS replication.",
                    ENGINE_NAME);
            return;
        }

        m_logger.debug("Disabling ADS replication ...");

        // Clears m_initialized before teardown, so isActive reports false from here on.
        resetReplicationFlags();

        //
        // Deactivate the AV and DDP
        //
        AvailabilityZone availabilityZone =
                AvailabilityZone.getOrCreate(m_availabilityZoneName);
        try {
            // A deactivation failure is only logged; the zone and notifier are deleted regardless.
            availabilityZone.deactivatePartitions();
            m_logger.debug("Disabling ADS partitions completed");
        } catch (HighAvailabilityException e) {
            //
            // Unable to deactivate partitions for the following reason
            //
            m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
        }
        //
        // Delete the AV.
        //
        ManagedObject.delete(availabilityZone);
        if (m_partitionNotifier != null) {
            ManagedObject.delete(m_partitionNotifier);
            m_partitionNotifier = null;
        }
    }

    /**
     * Reference-counted teardown. With engines A and B initialized (count 2), A's call drops the
     * count to 1 and returns; B's call reaches 0 and tears down. A second call from the same
     * engine finds no reference and returns.
     */
    void disable(String engineName, boolean deactivatePartitions) {
        m_logger.debug("ArtifactReplication.disable() initialized={}, count={}", m_initialized, m_initializedCount);

        if (!m_initialized) {
            m_logger.debug("ADS replication has already been disabled.");
            return;
        }
        //
        // Only an engine that initialized the replication releases its reference.
        // Replication is disabled once the last reference is released.
        //
        if (!EngineReference.cleanup(engineName)) {
            return;
        }
        m_initializedCount--;
        if (m_initializedCount > 0) {
            return;
        }

        m_initialized = false;
        m_initializingEngine = "";

        //
        // Deactivate the AV and DDP
        //
        AvailabilityZone availabilityZone =
                AvailabilityZone.getOrCreate(m_availabilityZoneName);
        try {
            // When false, partitions are left as they are, but the policy, zone, notifier and this
            // record are still deleted.
            if (deactivatePartitions) {
                availabilityZone.deactivatePartitions();
                m_logger.debug("Disabling ADS partitions completed");
            }
        } catch (HighAvailabilityException e) {
            //
            // Unable to deactivate partitions for the following reason
            //
            m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
        }
        //
        // Delete the DDP
        //
        ManagedObject.delete(DynamicDataDistributionPolicy
                .getOrCreate(m_dataDistributionPolicyName));
        //
        // Delete the AV.
        //
        ManagedObject.delete(availabilityZone);
        if (m_partitionNotifier != null) {
            ManagedObject.delete(m_partitionNotifier);
            m_partitionNotifier = null;
        }
        //
        // Delete this replication object
        //
        ManagedObject.delete(this);
    }

    /**
     * Acts only when this engine is the one that initialized replication; other engines leave the
     * flags as they are.
     */
    void resetReplicationFlags() {
        //
        // Reset the replication flags to indicate disabled
        //
        if (m_initialized && ENGINE_NAME.equals(m_initializingEngine)) {
            m_logger.debug("Resetting initialized flag to false ...");
            m_initialized = false;
            m_initializingEngine = "";
        }
    }

    /**
     * Read only by initialize, so changes after initialization do not alter the existing policy.
     */
    void setReplicationNodePattern(final String nodePattern) {
        m_replicationNodePattern = nodePattern;
    }

    String getReplicationNodePattern() {
        return m_replicationNodePattern;
    }

    String getDefaultReplicationNodePattern() {
        return DEFAULT_ACTIVE_NODE_PATTERN;
    }

    /**
     * Like the node pattern, this takes effect only at the next initialize.
     */
    void setNumberOfReplicaNodes(final long numberOfReplicaNodes) {
        m_numberOfReplicaNodes = numberOfReplicaNodes;
    }

    long getNumberOfReplicaNodes() {
        return m_numberOfReplicaNodes;
    }

    long getDefaultNumberOfReplicaNodes() {
        return DEFAULT_NUMBER_OF_REPLICA_NODES;
    }

    // Member data
    private final String m_name;
    private final String m_availabilityZoneName;
    private final String m_dataDistributionPolicyName;
    /**
     * True from a successful initialize until the last engine's teardown or resetReplicationFlags.
     */
    private boolean m_initialized = false;
    /**
     * Number of distinct engines that currently hold an EngineReference from a call to initialize.
     */
    private int m_initializedCount = 0;
    /**
     * Empty when no engine has initialized replication.
     */
    private String m_initializingEngine;
    /**
     * Created during initialize and deleted on failure or teardown; null otherwise.
     */
    private PartitionNotifier m_partitionNotifier = null;
    // Replication parameters
    private String m_replicationNodePattern = DEFAULT_ACTIVE_NODE_PATTERN;
    private long m_numberOfReplicaNodes = DEFAULT_NUMBER_OF_REPLICA_NODES;

    /**
     * EngineReference
     *
     * Class to make sure that an engine has only called initialize once. This allows for
     * multiple applications to load the module without disabling the replication and
     * still guarantees the initialize is only called once per engine.
     */
    @Managed
    @Key(name = "PrimaryKey", ordered = false, unique = true, fields = {"m_engineName"})
    private static class EngineReference {

        // Unique key: there is at most one reference per engine name.
        private final String m_engineName;

        // Write-locked lookup by engine name that creates the reference when absent.
        private static EngineReference getOrCreate(String name) {
            KeyManager<EngineReference> km = new KeyManager<>();
            KeyQuery<EngineReference> kq = km.createKeyQuery(EngineReference.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);
            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }

        // Returns true only when a reference existed and this call deleted it; a missing or empty
        // reference gives false.
        static boolean cleanup(String name) {
            KeyManager<EngineReference> km = new KeyManager<>();
            KeyQuery<EngineReference> kq = km.createKeyQuery(EngineReference.class, "PrimaryKey");
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);
            EngineReference engineReference = kq.getSingleResult(LockMode.WRITELOCK);
            if ( (engineReference == null) || ManagedObject.isEmpty(engineReference) ) {
                return false;
            }
            ManagedObject.delete(engineReference);
            return true;
        }

        // The constructor sets m_created and getCreated clears it, so only the call that created
        // the object sees true.
        static boolean create(String name) {
            EngineReference reference = getOrCreate(name);
            return reference.getCreated();
        }

        private EngineReference(@KeyField(fieldName = "m_engineName") String name) {
            m_engineName = name;
            m_created = true;
        }

        /**
         * getCreated - returns the created flag and sets it to false for next call
         *
         * @return true if this was the first time this method has been called after the
         * EngineReference object was created, otherwise false
         */
        private boolean getCreated() {
            // Read and clear, so the flag reports creation exactly once per object.
            boolean value = m_created;
            m_created = false;
            return value;
        }

        //
        // Member data
        //
        private boolean m_created = false;
    }
}
