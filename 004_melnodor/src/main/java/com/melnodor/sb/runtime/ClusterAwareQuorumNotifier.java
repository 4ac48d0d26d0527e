/*
 * Starts and stops one operator of a module as quorum is gained or lost in an availability zone.
 * getOrCreate finds or makes the shared notifier for an operator path and zone, and binds it to
 * the current Module. activate restarts the operator and preDeactivate shuts it down, each after
 * waitModuleStarted lets the main module finish starting. No started flag is kept, so every
 * callback sends its request.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key covers both the path and the zone, so the same operator can have one notifier per
 * availability zone.
 */
@com.kabira.platform.annotation.Key(
    name="ByName", 
    fields={"fullPathName", "availabilityZoneName"}, 
    unique=true
)
class ClusterAwareQuorumNotifier extends QuorumNotifier {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareQuorumNotifier.class);

    private final String fullPathName;  // Engine, module and operator path of the operator the notifier is watching
    private final String operatorName;  // Name of the operator that notifier is watching (last part of the fullPathName)
    private final String availabilityZoneName;
    // Overwritten by each getOrCreate; when it is null, each callback logs and returns without
    // touching the operator.
    @ByReference
    private Module module;
    
    ClusterAwareQuorumNotifier(@KeyField(fieldName="fullPathName")String fullPathName, @KeyField(fieldName="operatorName")String operatorName, @KeyField(fieldName="availabilityZoneName")String availabilityZoneName) {
        super(availabilityZoneName);
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
        this.availabilityZoneName = availabilityZoneName;
    }

    static ClusterAwareQuorumNotifier getOrCreate(Module module, String operatorName, String availabilityZoneName) {
        KeyManager<ClusterAwareQuorumNotifier> km = new KeyManager<ClusterAwareQuorumNotifier>();
        KeyQuery<ClusterAwareQuorumNotifier> kq = km.createKeyQuery(ClusterAwareQuorumNotifier.class, "ByName");
        KeyFieldValueList vl = new KeyFieldValueList();
        // For example, engine e1, module m, operator op and zone z1 look up the pair (e1.m.op,
        // z1).
        vl.add("fullPathName", System.getProperty("com.kabira.platform.engine.name") + "." + module.getName() + "." + operatorName);
        vl.add("availabilityZoneName", availabilityZoneName);
        kq.defineQuery(vl);
        
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("operatorName", operatorName);
        
        // Returns the existing notifier or creates one with operatorName filled in, holding a
        // write lock, and then rebinds it to the caller's module.
        ClusterAwareQuorumNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
        notifier.module = module; 
        return notifier;
    }

    @Override
    public void activate() {
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring activate()", operatorName);
            return;
        }
        waitModuleStarted();

        LOGGER.info("ClusterAwareQuorumNotifier: starting operator {}.{} due to quorum re-gained on availability zone {}", module.getName(), operatorName, availabilityZoneName);

        try {
            // A failed restart is only logged; since no state is kept, a later activate simply
            // tries again.
            module.restartOperator(operatorName, false);
        } catch (StreamBaseException e2) {
            LOGGER.warn(e2.getMessage());
        }
    }

    // Left empty: the shutdown is done in preDeactivate.
    @Override
    public void postDeactivate() {
    }

    @Override
    public boolean preDeactivate(String reason) {
        // Returns false on every path, whether the module is missing, the shutdown succeeds or the
        // shutdown fails.
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring unavailable()", operatorName);
            return false;
        }
        waitModuleStarted();
        LOGGER.info("ClusterAwareQuorumNotifier: stopping operator {}.{} due to quorum lost on availability zone {}", module.getName(), operatorName, availabilityZoneName);
        
        try {
            module.shutdownOperator(operatorName, false);
        } catch (StreamBaseException e) {
            LOGGER.warn(e.getMessage());
        }
        return false;
    }

    // Polls the main module up to 20 times at 100 ms intervals, about two seconds, then continues
    // even if it has not started.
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
        return "ClusterAwareQuorumNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName + ", availabilityZoneName=" + availabilityZoneName + ", module=" + module + "]";
    }

}
