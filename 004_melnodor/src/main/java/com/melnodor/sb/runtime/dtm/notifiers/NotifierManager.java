/*
 * Creates and removes this engine's cluster notifiers: one node notifier, one quorum notifier per
 * availability zone and one partition notifier per partition. Both entry points must run inside an
 * active transaction, and both walk the zones and partitions known at the time of the call. Node
 * and partition notifiers are fetched by key, created only when missing and then bound to the
 * given server. Quorum notifiers are built fresh each time and found again by zone and engine
 * name. Each created notifier is also registered for deletion at shutdown, so it goes even if
 * removeNotifiers is never called.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotifierManager.class);
    /**
     * Read once when the class loads; every key lookup and quorum filter here uses it, so only
     * notifiers of the engine named by this JVM's property are touched.
     */
    private static final String JVM_ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    
    /**
     * Precondition: an active transaction and a non-null server. Calling this again reuses the
     * node and partition notifiers and rebinds them to sbServer, but it adds another quorum
     * notifier for each zone.
     */
    public static void installNotifiers(StreamBaseServer sbServer) {
        LOGGER.debug("Creating Cluster notifiers for {}", JVM_ENGINE_NAME);
        assert Transaction.isActive() : "expected execution in active transaction";
        //Set up cluster notifications
        NotifierManager.createNodeNotifier(sbServer);
        
        for (AvailabilityZone az: ManagedObject.extent(AvailabilityZone.class)) {
            NotifierManager.createQuorumNotifier(az.getName(), sbServer);
        }
        
        //Set up partition notifications
        for (Partition partition : PartitionManager.getPartitions()) {
            NotifierManager.createPartitionNotifier(partition.getName(), sbServer);
        }
    }
    
    /**
     * Only this engine's notifiers are deleted, and only for the zones and partitions listed now;
     * a missing node or partition notifier is logged and skipped.
     */
    public static void removeNotifiers() {
        LOGGER.debug("Removing Cluster notifiers for {}", JVM_ENGINE_NAME);
        assert Transaction.isActive() : "expected execution in active transaction";
        NotifierManager.deleteNodeNotifiers();
        
        for (AvailabilityZone az: ManagedObject.extent(AvailabilityZone.class)) {
            NotifierManager.deleteQuorumNotifier(az.getName());
        }     
        
        //Remove partition notifiers
        for (Partition partition : PartitionManager.getPartitions()) {
            NotifierManager.deletePartitionNotifier(partition.getName());
        }
    }
    /**
     * Example: on engine A the query matches jvmName A, so the first call gets a new notifier and
     * later calls return the same one with only its server swapped.
     */
    private static void createNodeNotifier(StreamBaseServer sbServer) {

        //Check to see what the current DTM notifier state is
        KeyManager<NodeNotifier> km = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> kq = km.createKeyQuery(NodeNotifier.class, NodeNotifier.BY_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(NodeNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);

        //  Get or create the notifier
        LOGGER.debug("Creating Cluster Node notifier for {}", JVM_ENGINE_NAME);
        // The write lock keeps other transactions from changing the notifier while its server is
        // being replaced.
        NodeNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        // The server must be rebound because a notifier that already existed may still point at
        // the server it was last given.
        notifier.setServer(sbServer);
        //Register it to be deleted at shutdown time
        Shutdown.deleteOnExit(notifier);
    }

    private static void deleteNodeNotifiers() {
        LOGGER.debug("Looking up Cluster Node notifier for {}", JVM_ENGINE_NAME);
        
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class,
            NodeNotifier.BY_JVMNAME_KEY);
                
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(NodeNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        keyQuery.defineQuery(kfvl);
        
        // This is null when nothing matches, for example when installNotifiers never ran on this
        // engine or the notifier was already deleted.
        NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier == null) {
            LOGGER.debug("no Node Notifier has been found for Engine {}", JVM_ENGINE_NAME);
        } else {
            LOGGER.debug("Deleting Cluster Node notifier for {}", JVM_ENGINE_NAME);
            ManagedObject.delete(notifier);
        }
    }
    
    private static void createQuorumNotifier(String availabilityZone, StreamBaseServer sbServer) {
        LOGGER.debug("Creating Cluster Quorum notifier for quorum under availability zone {}", availabilityZone);

        // Quorum notifiers carry no key here, so every call builds a new object. It records this
        // engine's name, by which deleteQuorumNotifier finds it.
        QuorumNotifier notifier = new QuorumNotifier(availabilityZone,sbServer);
        //Register it to be deleted at shutdown time
        Shutdown.deleteOnExit(notifier);
    }
    
    private static void deleteQuorumNotifier(String availabilityZone) {
        LOGGER.debug("Looking up Cluster Quorum notifier for quorum under availability zone {}", availabilityZone);
        
        // Only this engine's notifier of the zone is deleted; other engines keep theirs.
        for ( QuorumNotifier notifier : ManagedObject.extent(QuorumNotifier.class, LockMode.WRITELOCK)) {
            // Example: for zone Z on engine A, a notifier for Z made by engine B is skipped, as is
            // one for zone Y made by A. Every notifier for Z made by A is deleted, including
            // extras left by repeated installs.
            if (!notifier.getAvailabilityZone().equals(availabilityZone) || !JVM_ENGINE_NAME.equals(notifier.jvmName)) {
                continue;
            }
            LOGGER.debug("Deleting Cluster Quorum notifier for quorum under availability zone {}", availabilityZone);
            ManagedObject.delete(notifier);
        }
    }
    
    /**
     * The key pairs the partition with the engine name, so each engine keeps its own notifier per
     * partition; for example, partition P on engines A and B gives two objects.
     */
    private static void createPartitionNotifier(String partitionName, StreamBaseServer sbServer) {

        //Check to see what the current DTM notifier state is
        KeyManager<PartitionNotifier> km = new KeyManager<PartitionNotifier>();
        KeyQuery<PartitionNotifier> kq =
            km.createKeyQuery(PartitionNotifier.class, PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(PartitionNotifier.PARTITION_FIELD, partitionName);
        kfvl.add(PartitionNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);

        //  Get or create the notifier
        LOGGER.debug("Creating Cluster Partition notifier for {}, Engine {}", partitionName, JVM_ENGINE_NAME);
        PartitionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        notifier.setServer(sbServer);
        // Hands the notifier to the named partition; the name comes from
        // PartitionManager.getPartitions in installNotifiers.
        PartitionManager.getPartition(partitionName).setNotifier(notifier);
        //Register it to be deleted at shutdown time
        Shutdown.deleteOnExit(notifier);
    }

    private static void deletePartitionNotifier(String partition) {
        LOGGER.debug("Looking up Cluster Partition notifier for {}, Engine {}", partition, JVM_ENGINE_NAME);
        
        KeyManager<PartitionNotifier> keyManager = new KeyManager<PartitionNotifier>();
        KeyQuery<PartitionNotifier> kq = keyManager.createKeyQuery(PartitionNotifier.class,
            PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY);
                
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(PartitionNotifier.PARTITION_FIELD, partition);
        kfvl.add(PartitionNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);
        
        // This is null when this engine never installed a notifier for the partition, for example
        // a partition that appeared after installNotifiers ran.
        PartitionNotifier notifier = kq.getSingleResult(LockMode.WRITELOCK);
        if (notifier == null) {
            LOGGER.debug("no Partition Notifier has been found for availability partition {}, Engine {}",
                partition, JVM_ENGINE_NAME);
        } else {
            LOGGER.debug("Deleting Cluster Partition notifier for {}, Engine {}", partition, JVM_ENGINE_NAME);
            ManagedObject.delete(notifier);
        }
    }
}
