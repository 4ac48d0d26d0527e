/*
 * Starts and stops one operator of a module according to the high-availability state of a named
 * partition, so that the operator runs on the node where that partition is active. getOrCreate
 * finds or makes the one shared notifier for an operator path and points it at the current Module.
 * initialize checks the partition once after startup, and each stateChange callback repeats the
 * same check through stopStart. The started flag keeps restart and shutdown requests from being
 * sent twice, and waitModuleStarted holds off either action until the main module has finished
 * starting.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.melnodor.sb.StreamBaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is used to control a given operator based on the notifications from the High Availability partition framework
 *
 */
@com.kabira.platform.annotation.Key(name="ByName", fields="fullPathName", unique=true)
class ClusterAwarePartitionNotifier extends PartitionNotifier {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwarePartitionNotifier.class);

    /**
     * Compared with the partition's active node to tell whether this node should run the operator.
     */
    private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");

    private final String fullPathName;  // Engine, module and operator path of the operator the notifier is watching
    private final String operatorName;  // Name of the operator that notifier is watching (last part of the fullPathName)
    /**
     * Changes only after a restart or shutdown call succeeds, so a failed call leaves it as it was
     * and the next notification tries again.
     */
    private boolean started = false;  // Was the operator sent a start message?  Should only send one
    /**
     * Not part of the key: each getOrCreate overwrites it, and a null value is taken to mean the
     * module has gone away, so stateChange does nothing.
     */
    @ByReference
    private Module module;
    
    ClusterAwarePartitionNotifier(@KeyField(fieldName="fullPathName")String fullPathName, @KeyField(fieldName="operatorName")String operatorName) {
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
    }

    static ClusterAwarePartitionNotifier getOrCreate(Module module, String operatorName) {
        KeyManager<ClusterAwarePartitionNotifier> km = new KeyManager<ClusterAwarePartitionNotifier>();
        KeyQuery<ClusterAwarePartitionNotifier> kq = km.createKeyQuery(ClusterAwarePartitionNotifier.class, "ByName");
        KeyFieldValueList vl = new KeyFieldValueList();
        // The key joins engine, module and operator names with dots; for example, engine e1,
        // module m and operator op give e1.m.op. Because the key is unique, there is one notifier
        // per operator path.
        vl.add("fullPathName", System.getProperty("com.kabira.platform.engine.name") + "." + module.getName() + "." + operatorName);
        kq.defineQuery(vl);
        
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("operatorName", operatorName);
        
        // Returns the existing notifier or creates one with operatorName filled in, holding a
        // write lock, and then rebinds it to the caller's module.
        ClusterAwarePartitionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
        notifier.module = module; 
        return notifier;
    }

    /**
     * Initial check after startup to see if need to be active for
     * specified partition name
     * @param partitionName
     */
    void initialize(String partitionName) {
        // Runs the same start/stop decision as a state change, against the partition's current
        // state.
        stopStart(partitionName);
    }
    
    protected void stateChange(Partition oldPartition, Partition newPartition) {
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring stateChange()", operatorName);
            return;
        }
        LOGGER.debug("ClusterAwarePartitionNotifier: stateChange {}.{} {} {}", operatorName, module.getName(), newPartition.getName(), newPartition.getCurrentState());        
        // Only the new partition's name is used; stopStart reads the partition again from
        // PartitionManager instead of using the passed object.
        stopStart(newPartition.getName());
    }

    @Asynchronous
    private void stopStart(String partitionName) {
        try {
            // An unknown partition name throws PartitionNotFound, which is caught below and leaves
            // the operator as it is.
            Partition newPartition = PartitionManager.getPartition(partitionName);
            // Start case: the partition is ACTIVE, it is active on this node, and the operator is
            // not started. For example, with partition P ACTIVE on node A and started false, node
            // A restarts the operator while node B falls through to the stop test.
            if ((newPartition.getCurrentState() == Partition.State.ACTIVE) && newPartition.getActiveNode().equals(NODENAME) && started == false) {

                waitModuleStarted();

                LOGGER.info("ClusterAwarePartitionNotifier: starting operator {}.{} due to partition {} active on this node", module.getName(), operatorName, partitionName);

                try {
                    module.restartOperator(operatorName, false);
                    started = true;
                } catch (StreamBaseException e2) {
                    LOGGER.warn(e2.getMessage());
                }
            } else if ((newPartition.getCurrentState() == Partition.State.ACTIVE || newPartition.getCurrentState() == Partition.State.UNAVAILABLE)
                    && newPartition.getActiveNode().equals(NODENAME) == false && started == true) {

                // Stop case: the partition is ACTIVE or UNAVAILABLE, its active node is some other
                // node, and the operator is running here. Any other combination of state, node and
                // flag changes nothing.
                waitModuleStarted();

                LOGGER.info("ClusterAwarePartitionNotifier: stopping operator {}.{} due to partition {} not active on this node", module.getName(), operatorName, partitionName);
                
                try {
                    module.shutdownOperator(operatorName, false);
                    started = false;
                } catch (StreamBaseException e) {
                    LOGGER.warn(e.getMessage());
                }
            }
        } catch (PartitionNotFound e) {
            // Ignore 
        }
    }

    /**
     * Polls the main module up to 20 times at 100 ms intervals, about two seconds, and then goes
     * on even if it has still not started. An interrupt only ends the current sleep early.
     */
    private void waitModuleStarted() {
        long count = 0;
        while (count < 20 && module.getMainModule().isStarted() == false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // Ignore
            }
            ++count;
        }
        // The module counts as started before its operators are; its start holds the main module's
        // lock until they are, so an operator is not started twice.
        module.getMainModule().getLock().lock();
        module.getMainModule().getLock().unlock();
    }

    @Override
    public String toString() {
        return "ClusterAwarePartitionNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName + ", started=" + started + ", module=" + module + "]";
    }


}
