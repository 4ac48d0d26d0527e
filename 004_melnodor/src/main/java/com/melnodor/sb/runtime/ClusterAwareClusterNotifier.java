package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.ClusterNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is used to control a given operator based on the notifications from the cluster
 * 
 * 1. The {@link #enable()} method starts the operator if it has not been started yet.
 * 2. The {@link #disable()} method stops the operator if it has been started.
 *
 */
@com.kabira.platform.annotation.Key(name="ByName", fields="fullPathName", unique=true)
class ClusterAwareClusterNotifier extends ClusterNotifier {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareClusterNotifier.class);

    private final String fullPathName;  // Engine, module and operator path of the operator the notifier is watching
    private final String operatorName;  // Name of the operator that notifier is watching (last part of the fullPathName)
    private boolean started = false;  // Was the operator sent a start message?  Should only send one
    @ByReference
    private Module module;
    
    ClusterAwareClusterNotifier(@KeyField(fieldName="fullPathName")String fullPathName, @KeyField(fieldName="operatorName")String operatorName, @KeyField(fieldName="clusterStartActiveNodes")long clusterStartActiveNodes) {
        super(clusterStartActiveNodes);
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
    }

    /**
     * Finds the notifier keyed by "engine.module.operator" or creates it under a write lock. The
     * key is unique, so repeated calls for one operator return the same object.
     * clusterStartActiveNodes and operatorName take effect only when the notifier is created.
     */
    static ClusterAwareClusterNotifier getOrCreate(Module module, String operatorName, long clusterStartActiveNodes) {
        KeyManager<ClusterAwareClusterNotifier> km = new KeyManager<ClusterAwareClusterNotifier>();
        KeyQuery<ClusterAwareClusterNotifier> kq = km.createKeyQuery(ClusterAwareClusterNotifier.class, "ByName");
        KeyFieldValueList vl = new KeyFieldValueList();
        vl.add("fullPathName", System.getProperty("com.kabira.platform.engine.name") + "." + module.getName() + "." + operatorName);
        kq.defineQuery(vl);
        
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("clusterStartActiveNodes", clusterStartActiveNodes);
        additionalFields.add("operatorName", operatorName);
        
        ClusterAwareClusterNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
        // The module is assigned on every call, found or created, so an existing notifier is bound
        // to the module passed in now.
        notifier.module = module; 
        return notifier;
    }

    protected void enable() {
        // With no module attached, enable() does nothing and leaves started unchanged.
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring enable()", operatorName);
            return;
        }
        if (started == false) {

            waitModuleStarted();

            LOGGER.info("ClusterAwareClusterNotifier: starting operator {}.{} due to this node now active in the cluster", module.getName(), operatorName);

            // Fewer active nodes than expected only logs a warning. The operator is still started.
            if (this.getActiveNodes().length < this.getProcessingNodeCount()) {
                LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be started.", 
                        this.getActiveNodes().length, this.getProcessingNodeCount(), module.getName(), operatorName);
            }
            
            try {
                module.restartOperator(operatorName, false);  
                // Set only after restartOperator succeeds. On failure started stays false, so a
                // later enable() tries again.
                started = true;
            } catch (StreamBaseException e2) {
                LOGGER.warn(e2.getMessage());
            }
        }
    }

    protected void disable() {
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring disable()", operatorName);
            return;
        }
        // The stop is sent only if this notifier sent a successful start.
        if (started == true) {

            waitModuleStarted();
            
            LOGGER.info("ClusterAwareClusterNotifier: stopping operator {}.{} due to this node not active in the cluster", module.getName(), operatorName);

            if (this.getActiveNodes().length < this.getProcessingNodeCount()) {
                LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be stopped.", 
                        this.getActiveNodes().length, this.getProcessingNodeCount(), module.getName(), operatorName);
            }
            try {
                module.shutdownOperator(operatorName, false);
                // Cleared only on a successful shutdown. If it fails, a later disable() retries.
                started = false;
            } catch (StreamBaseException e) {
                LOGGER.warn(e.getMessage());
            }
        }
    }

    /**
     * Polls the main module at most 20 times, 100 ms apart, so about 2 seconds at most. It returns
     * silently on timeout and swallows interrupts, so the caller always goes on to start or stop.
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
        return "ClusterAwareClusterNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName + ", started=" + started + ", module=" + module + "]";
    }


}
