/*
 * Checks that NotifierManager.removeNotifiers deletes only the quorum notifiers of this engine.
 * One notifier is created as this engine and one while the engine-name property names another
 * engine. Removal runs in a later transaction, and the surviving notifier is deleted at the end.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import org.junit.Test;

public class NotifierManagerTest {

    /**
     * Runs body inside its own Transaction and returns after execute.
     */
    private static void inTx(Runnable body) {
        new Transaction("NotifierManagerTest") {
            @Override
            protected void run() {
                body.run();
            }
        }.execute();
    }

    @Test
    public void removeNotifiersLeavesOtherEnginesQuorumNotifiers() {
        QuorumNotifier[] n = new QuorumNotifier[2];
        inTx(() -> {
            AvailabilityZone.getOrCreate("NotifierManagerTest");
            n[0] = new QuorumNotifier("NotifierManagerTest", null);
            // The engine name is switched only while the second notifier is created, and restored
            // in finally even if that creation throws.
            String engine = System.getProperty("com.kabira.platform.engine.name");
            System.setProperty("com.kabira.platform.engine.name", "another-engine");
            try {
                n[1] = new QuorumNotifier("NotifierManagerTest", null);
            } finally {
                System.setProperty("com.kabira.platform.engine.name", engine);
            }
        });
        inTx(NotifierManager::removeNotifiers);
        assertTrue("this engine's notifier is deleted", ManagedObject.isEmpty(n[0]));
        assertFalse("another engine's notifier is kept", ManagedObject.isEmpty(n[1]));
        // Deletes the notifier that was kept, so nothing created by the test is left behind.
        inTx(() -> ManagedObject.delete(n[1]));
    }
}
