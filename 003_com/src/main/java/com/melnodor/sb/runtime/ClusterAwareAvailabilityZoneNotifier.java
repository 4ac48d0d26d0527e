/*
 * Starts and stops one operator of a module as the availability-zone notifier base class reports
 * this node joining or leaving the zone. getOrCreate finds or creates the single persisted
 * notifier for an engine, module and operator, then attaches the live Module. join restarts the
 * operator and leave shuts it down; each first waits for the main module to finish starting. The
 * started flag keeps repeated joins or leaves from acting twice, and a null module turns both into
 * logged no-ops.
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
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique ByName key on fullPathName allows at most one notifier per engine, module and
 * operator. getOrCreate depends on this to ask for a single result.
 */
@Key(fields = "fullPathName", name = "ByName", unique = true)
class ClusterAwareAvailabilityZoneNotifier extends AvailabilityZoneNotifier {

    private final static Logger LOGGER = LoggerFactory.getLogger(ClusterAwareAvailabilityZoneNotifier.class);

    private final String fullPathName;  // engine name plus module name plus operator name
    private final String operatorName;
    private final String availabilityZoneName;

    /**
     * This is set only after a successful restart and cleared only after a successful shutdown. A
     * failed call therefore leaves it unchanged, and the next join or leave tries again.
     */
    private boolean started = false;

    /**
     * The module to which this notifier belongs.
     * 
     * Note: if this is not set because of re-start, this notifier does nothing.
     */
    @ByReference
    private Module module;

    ClusterAwareAvailabilityZoneNotifier(@KeyField(fieldName = "fullPathName") String fullPathName,
            @KeyField(fieldName = "operatorName") String operatorName,
            @KeyField(fieldName = "availabilityZoneName") String availabilityZoneName) {
        super(availabilityZoneName);
        this.fullPathName = fullPathName;
        this.availabilityZoneName = availabilityZoneName;
        this.operatorName = operatorName;
    }

    static ClusterAwareAvailabilityZoneNotifier getOrCreate(Module module, String operatorName,
            String availabilityZoneName) {
        final KeyManager<ClusterAwareAvailabilityZoneNotifier> km = new KeyManager<ClusterAwareAvailabilityZoneNotifier>();
        final KeyQuery<ClusterAwareAvailabilityZoneNotifier> kq = km.createKeyQuery(
                ClusterAwareAvailabilityZoneNotifier.class, "ByName");

        final KeyFieldValueList vl = new KeyFieldValueList();
        // The key is engine.module.operator; for example, engine E, module M and operator op give
        // E.M.op. The engine name is read from a system property, so it must be set for the key to
        // match across calls.
        vl.add("fullPathName", System.getProperty("com.kabira.platform.engine.name") + "."
                + module.getName() + "." + operatorName);
        kq.defineQuery(vl);

        final KeyFieldValueList additionalFields = new KeyFieldValueList();
        // These supply the constructor's remaining KeyField arguments for when the query has to
        // create the object rather than find it.
        additionalFields.add("availabilityZoneName", availabilityZoneName);
        additionalFields.add("operatorName", operatorName);

        ClusterAwareAvailabilityZoneNotifier notifier = kq.getOrCreateSingleResult(
                LockMode.WRITELOCK, additionalFields);
        // The module is reattached on every call, because a found object that outlived a restart
        // carries no module and would otherwise ignore join and leave.
        notifier.module = module;
        return notifier;
    }

    @Override
    protected void join() {
        if(module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring join()", operatorName);
            return;
        }
        if (!started) {
            waitModuleStarted();
            LOGGER.info(
                    "ClusterAwareAvailabilityZoneNotifier: starting operator {}.{} due to this node being part of availability zone {}",
                    module.getName(), operatorName,
                    availabilityZoneName);
            // On failure only a warning is logged; started stays false, so the operator is not
            // treated as running.
            try {
                module.restartOperator(operatorName, false);
                started = true;
            } catch (StreamBaseException e2) {
                LOGGER.warn(e2.getMessage());
            }
        }
    }

    @Override
    protected void leave() {
        if(module == null) {
            LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring leave()", operatorName);
            return;
        }
        if (started) {
            waitModuleStarted();
            LOGGER.info(
                    "ClusterAwareAvailabilityZoneNotifier: stopping operator {}.{} due to this node not part of availability zone {}",
                    module.getName(), operatorName,
                    availabilityZoneName);
            // If shutdown fails, started stays true, so a later leave will try to stop the
            // operator again.
            try {
                module.shutdownOperator(operatorName, false);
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
        // After at most about 2 seconds the loop ends even if the main module never reports
        // started, and the method goes on to the lock anyway.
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
        return "ClusterAwareAvailabilityZoneNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
                + ", availabilityZoneName=" + availabilityZoneName + ", started=" + started + ", module=" + module + "]";
    }

}
