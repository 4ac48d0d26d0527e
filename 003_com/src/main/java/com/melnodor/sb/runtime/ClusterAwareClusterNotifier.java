/*
 * Starts and stops one operator of a module as the cluster notifier base class enables or disables
 * this node in the cluster. getOrCreate finds or creates the single persisted notifier for an
 * engine, module and operator, then attaches the live Module. enable restarts the operator and
 * disable shuts it down, each after waiting for the main module to finish starting. Each also
 * warns when fewer nodes are active than the processing count the base class reports, but proceeds
 * anyway. The started flag and a null module guard both calls.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.ClusterNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique ByName key on fullPathName allows at most one notifier per engine, module and
 * operator, which lets getOrCreate ask for a single result.
 */
@Key(fields = "fullPathName", name = "ByName", unique = true)
class ClusterAwareClusterNotifier extends ClusterNotifier {

    private final static Logger LOGGER = LoggerFactory.getLogger(ClusterAwareClusterNotifier.class);

    private final String fullPathName; // engine name plus module name plus operator name
    private final String operatorName;

    /**
     * This changes only when a restart or shutdown succeeds. A failed attempt leaves it as it was,
     * so the next enable or disable retries.
     */
    private boolean started = false;

    /**
     * The module to which this notifier belongs.
     * 
     * Note: if this is not set because of re-start, this notifier does nothing.
     */
    @ByReference
    private Module module;

    ClusterAwareClusterNotifier(@KeyField(fieldName = "fullPathName") String fullPathName,
            @KeyField(fieldName = "operatorName") String operatorName,
            @KeyField(fieldName = "clusterStartActiveNodes") long clusterStartActiveNodes) {
        // clusterStartActiveNodes is handed only to the superclass; this class keeps no copy of
        // it.
        super(clusterStartActiveNodes);
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
    }

    static ClusterAwareClusterNotifier getOrCreate(Module module, String operatorName,
            long clusterStartActiveNodes) {
        final KeyManager<ClusterAwareClusterNotifier> km = new KeyManager<ClusterAwareClusterNotifier>();
        final KeyQuery<ClusterAwareClusterNotifier> kq = km.createKeyQuery(ClusterAwareClusterNotifier.class, "ByName");

        final KeyFieldValueList vl = new KeyFieldValueList();
        // The key is built as engine.module.operator from the engine-name system property; for
        // example, engine E, module M and operator op give E.M.op.
        vl.add("fullPathName", System.getProperty("com.kabira.platform.engine.name") + "." + module.getName() + "."
                + operatorName);
        kq.defineQuery(vl);

        final KeyFieldValueList additionalFields = new KeyFieldValueList();
        // These fill the constructor's remaining KeyField arguments when no notifier with this key
        // exists yet and one must be created.
        additionalFields.add("clusterStartActiveNodes", clusterStartActiveNodes);
        additionalFields.add("operatorName", operatorName);

        ClusterAwareClusterNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
        // The module is reattached on every call, since an object that survived a restart comes
        // back without one and would otherwise ignore enable and disable.
        notifier.module = module;
        return notifier;
    }

    @Override
    protected void enable() {
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring enable()",
                    operatorName);
            return;
        }
        if (!started) {
            waitModuleStarted();
            LOGGER.info("ClusterAwareClusterNotifier: starting operator {}.{} due to this node now active in the cluster",
                    module.getName(), operatorName);

            int nodeCount = getActiveNodes().length;
            // The shortfall is only logged. For example, 1 active node against an expected 3 still
            // starts the operator.
            if (nodeCount < getProcessingNodeCount()) {
                LOGGER.warn(
                        "ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be started.",
                        getActiveNodes().length, getProcessingNodeCount(), module.getName(), operatorName);
            }
            try {
                // On failure only a warning is logged, and started stays false.
                module.restartOperator(operatorName, false);
                started = true;
            } catch (StreamBaseException e2) {
                LOGGER.warn(e2.getMessage());
            }
        }
    }

    @Override
    protected void disable() {
        if (module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring disable()",
                    operatorName);
            return;
        }
        if (started) {
            waitModuleStarted();
            LOGGER.info("ClusterAwareClusterNotifier: stopping operator {}.{} due to this node not active in the cluster",
                    module.getName(), operatorName);
            int nodeCount = getActiveNodes().length;

            // As in enable, too few active nodes does not block the shutdown; it is only reported.
            if (nodeCount < getProcessingNodeCount()) {
                LOGGER.warn(
                        "ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be stopped.",
                        getActiveNodes().length, getProcessingNodeCount(), module.getName(), operatorName);
            }
            try {
                module.shutdownOperator(operatorName, false);
                // This is cleared only after a successful shutdown, so a failed one leaves the
                // operator marked as running.
                started = false;
            } catch (StreamBaseException e) {
                LOGGER.warn(e.getMessage());
            }
        }
    }

    /**
     * Waits a limited time (20 tries, 100 ms apart) for the main module to be
     * started before the operator is restarted or shut down.
     */
    private void waitModuleStarted() {
        // The wait is capped at about 2 seconds, after which the method proceeds to the lock even
        // if the main module still reports not started.
        for (long count = 0; count < 20 && !module.getMainModule().isStarted(); count++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // The module counts as started before its operators are; its start holds the main module's
        // lock until they are, so an operator is not started twice.
        module.getMainModule().getLock().lock();
        module.getMainModule().getLock().unlock();
    }

    @Override
    public String toString() {
        return "ClusterAwareClusterNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
                + ", started=" + started + ", module=" + module + "]";
    }
}
