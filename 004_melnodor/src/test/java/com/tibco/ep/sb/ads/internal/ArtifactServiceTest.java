/*
 * Tests ArtifactService on one node. startService configures the shared service once in a
 * transaction, turning off replication and setting the cache folder, then runs the component
 * notifier's pre-configuration step, and engineCleanup runs after every test. Operator registers
 * itself as the notifier for one artifact type under an operator name, registers for one
 * descriptor, and records every callback it gets. command starts an ArtifactTarget action in one
 * transaction, then polls the target's text in later transactions until it stops reporting
 * running. The tests cover activation, refusal, forced reloads, exports, administrator overrides
 * and startup waits.
 */
package com.tibco.ep.sb.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.Transaction;
import com.kabira.platform.management.OutputData;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The artifact distribution service on the single node of the platform stand-in: artifacts
 * loaded and activated through the artifact target reach the operators registered for them.
 */
public class ArtifactServiceTest {

    static {
        // the node comes up and names this engine (the same name for every test class of the JVM)
        com.kabira.platform.SharedMemory.nodeName();
    }

    /**
     * A class rule, so the folder outlives every test and stays valid as the cache directory set
     * once in startService.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Engine name that appears in the expected wait-failure message.
     */
    private static final String ENGINE = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Assigned once in startService and shared by all tests and by Operator.
     */
    private static ArtifactService SERVICE;

    /**
     * Starts the service as the engine's component notifier does; one node needs no replication.
     */
    @BeforeClass
    public static void startService() throws Exception {
        inTransaction(() -> {
            SERVICE = ArtifactService.getArtifactService();
            SERVICE.useReplication(false);
            SERVICE.setArtifactCacheDirectory(FOLDER.getRoot().getPath());
            return null;
        });
        // Runs only after the replication and cache settings have committed in the transaction
        // above.
        new ComponentNotifier().preConfigurationInitialize();
    }

    @After
    public void cleanupEngine() {
        inTransaction(() -> {
            SERVICE.engineCleanup();
            return null;
        });
    }

    /** Records the notifier calls of one operator. */
    private static final class Operator implements ArtifactNotifier {
        /**
         * Written through a concurrency-safe list whose toString gives the bracketed form that the
         * tests compare against.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * When set, validateActivation throws with this text, so the activation fails.
         */
        String refusal;

        /**
         * Registers the notifier for the type before registering for the descriptor. A failed
         * registration becomes an AssertionError, because the Supplier cannot throw checked
         * exceptions.
         */
        Operator(String operatorName, String type, ArtifactDescriptor descriptor) {
            inTransaction(() -> {
                OperatorArtifactManager manager = OperatorArtifactManager.getOperatorArtifactManager(operatorName);
                manager.registerArtifactNotifier(type, this);
                try {
                    manager.registerForArtifact(descriptor);
                } catch (ArtifactException e) {
                    throw new AssertionError(e);
                }
                return null;
            });
        }

        @Override
        public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
            calls.add("validate " + newArtifact.getVersion());
            if (refusal != null) {
                throw new ArtifactException(refusal);
            }
        }

        @Override
        public void activated(Artifact oldArtifact, Artifact newArtifact) {
            // Records the new version, its data, its latest flag and the replaced version, or null
            // when nothing was active.
            calls.add("activated " + newArtifact.getVersion() + " " + newArtifact.getData() + " latest="
                    + newArtifact.getLatest() + " old=" + (oldArtifact == null ? null : oldArtifact.getVersion()));
        }

        @Override
        public void validateDeactivation(Artifact oldArtifact) {
            calls.add("validate deactivation " + oldArtifact.getVersion());
        }

        @Override
        public void deactivated(Artifact oldArtifact) {
            calls.add("deactivated " + oldArtifact.getVersion());
        }
    }

    @Test
    public void anActivatedArtifactReachesTheOperatorsRegisteredForIt() throws Exception {
        // An empty version, and required at startup. The assertion right after shows that wait
        // sprites exist for container default while the artifact is missing, and they are gone
        // once version 1 is activated.
        ArtifactDescriptor latest = new ArtifactDescriptor("model", "iris", "");
        latest.setRequiredAtStartup(true);
        Operator operator = new Operator("default.scorer", "model", latest);
        assertTrue(inTransaction(() -> ArtifactWaitSprite.spritesExist(ENGINE, "default")));

        // A successful load returns text that ends in a newline. The data is passed encoded with
        // the base64 encoding named here.
        assertTrue(command(t -> t.load("model", "iris", "1", null, null, "c2NvcmU=", null, "base64", false))
                .endsWith("\n"));
        assertTrue(command(t -> t.load("model", "iris", "2", null, null, "bmV3", null, "base64", false))
                .endsWith("\n"));
        // The result table reports PASS for each operator that accepted. The operator sees
        // validate first, then activated with no old version.
        String result = command(t -> t.activate("model", "iris", "1", true));
        assertTrue(result, result.contains("default.scorer\tPASS"));
        assertEquals("[validate 1, activated 1 c2NvcmU= latest=true old=null]", operator.calls.toString());
        assertFalse(inTransaction(() -> ArtifactWaitSprite.spritesExist(ENGINE, "default")));

        // a new latest version replaces the one the operator has
        operator.calls.clear();
        // Activating 2 hands the operator version 1 as the old artifact.
        command(t -> t.activate("model", "iris", "2", true));
        assertEquals("[validate 2, activated 2 bmV3 latest=true old=1]", operator.calls.toString());
        String display = command(t -> t.display("model", "iris", "", ArtifactTarget.DisplayFilterParameter.loaded,
                false));
        // Both versions stay ACTIVE in the display, and the last column is true only for version
        // 2.
        assertTrue(display, display.contains("model\tiris\t1\tbase64\tACTIVE\tfalse"));
        assertTrue(display, display.contains("model\tiris\t2\tbase64\tACTIVE\ttrue"));

        operator.calls.clear();
        // Deactivation also runs in two steps: validate deactivation, then deactivated.
        command(t -> t.deactivate("model", "iris", "2"));
        assertEquals("[validate deactivation 2, deactivated 2]", operator.calls.toString());
    }

    @Test
    public void anOperatorThatRefusesAnArtifactKeepsItFromBecomingActive() throws Exception {
        // The refusal is set after registration, so it takes effect at activation time.
        Operator operator = new Operator("default.picky", "script", new ArtifactDescriptor("script", "s", "1"));
        operator.refusal = "not a script";
        command(t -> t.load("script", "s", "1", null, null, "print", null, "", false));

        // The operator only validated and never received activated. The display then shows the
        // artifact still LOADED, and an empty encoding shows as Not Specified.
        String result = command(t -> t.activate("script", "s", "1", false));
        assertTrue(result, result.contains("failed: Artifact type=script name=s version=1 could not be activated:"
                + " operator default.picky on engine"));
        assertTrue(result, result.endsWith("refused it: not a script"));
        assertEquals("[validate 1]", operator.calls.toString());
        String display = command(t -> t.display("script", "", "", ArtifactTarget.DisplayFilterParameter.loaded,
                false));
        assertTrue(display, display.contains("script\ts\t1\tNot Specified\tLOADED\tfalse"));

        // Version 2 was never loaded, so removing it fails, while removing the loaded version 1
        // succeeds.
        result = command(t -> t.remove("script", "s", "2"));
        assertTrue(result, result.endsWith("could not be removed: it is not loaded."));
        assertTrue(command(t -> t.remove("script", "s", "1")).endsWith("\n"));
    }

    @Test
    public void otherContentReplacesALoadedArtifactOnlyWhenForced() throws Exception {
        command(t -> t.load("data", "d", "1", null, null, "first", null, "", false));
        // Reloading identical content succeeds; only different data is refused while force is
        // false.
        assertTrue(command(t -> t.load("data", "d", "1", null, null, "first", null, "", false)).endsWith("\n"));
        String result = command(t -> t.load("data", "d", "1", null, null, "second", null, "", false));
        assertTrue(result, result.endsWith("could not be loaded: it is already loaded with other data, metadata or"
                + " encoding, and force is false"));

        // With force true, the new data and metadata replace the loaded version.
        command(t -> t.load("data", "d", "1", "meta", null, "second", null, "", true));
        File exported = FOLDER.newFile();
        // The boolean picks what is exported: false writes the data, true writes the metadata.
        command(t -> t.export("data", "d", "1", false, new OutputData(exported.getPath())));
        assertEquals("second", new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        File metadata = FOLDER.newFile();
        command(t -> t.export("data", "d", "1", true, new OutputData(metadata.getPath())));
        assertEquals("meta", new String(Files.readAllBytes(metadata.toPath()), "UTF-8"));
    }

    @Test
    public void anAdministratorRegistrationOverridesTheOperatorsUntilRestored() throws Exception {
        // The operator registers for t version 1 only, so activating other version 5 leaves its
        // call list empty.
        Operator operator = new Operator("default.ranker", "table", new ArtifactDescriptor("table", "t", "1"));
        command(t -> t.load("table", "t", "1", null, null, "one", null, "", false));
        command(t -> t.load("table", "other", "5", null, null, "five", null, "", false));
        command(t -> t.activate("table", "other", "5", false));
        assertEquals("[]", operator.calls.toString());

        // The empty container resolves to default, as the PASS line for default.ranker shows, and
        // the operator then receives other version 5 with latest=false.
        String result = command(t -> t.register("ranker", "", "table", "other", "5",
                ArtifactTarget.RegisterActionParameter.register));
        assertTrue(result, result.contains("default.ranker\tPASS"));
        assertEquals("[validate 5, activated 5 five latest=false old=null]", operator.calls.toString());
        // the operator registering again for its own artifact does not undo the administrator's choice
        new Operator("default.ranker", "table", new ArtifactDescriptor("table", "t", "1"));
        // The operator's own registration for t version 1 stays absent after it registers again.
        assertNull(inTransaction(() -> SERVICE.getArtifactRegistration("default.ranker",
                new ArtifactDescriptor("table", "t", "1"))));

        // Restore brings back the operator's own registration.
        command(t -> t.register("ranker", "", "table", null, null, ArtifactTarget.RegisterActionParameter.restore));
        assertTrue(inTransaction(() -> SERVICE.getArtifactRegistration("default.ranker",
                new ArtifactDescriptor("table", "t", "1")) != null));
        result = command(t -> t.register("nobody", "", "table", null, null,
                ArtifactTarget.RegisterActionParameter.restore));
        assertTrue(result, result.endsWith("Operator nobody has no artifact notifier installed for artifact type table."));
    }

    @Test
    public void aContainerWaitingTooLongIsToldWhichArtifactsAreMissing() throws Exception {
        // Version 3 is never loaded, and container c1 comes from the operator name c1.op.
        ArtifactDescriptor missing = new ArtifactDescriptor("model", "missing", "3");
        missing.setRequiredAtStartup(true);
        new Operator("c1.op", "model", missing);
        // Limits the startup wait to 200 ms, so containerArtifactWait gives up quickly and lists
        // what is missing.
        SERVICE.initializeEngineState(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            SERVICE.containerArtifactWait("c1");
            fail();
        } catch (ArtifactException e) {
            assertEquals("Artifacts required by container c1 on engine " + ENGINE + " were not received within 200"
                    + " milliseconds. The missing artifacts are: artifact type=model name=missing version=3"
                    + " requested by operator c1.op", e.getMessage());
        }
        assertFalse(SERVICE.containerUsesArtifacts(ENGINE, "c1"));
    }

    /** Runs an artifact command and waits for its result: the target's table, or its failure. */
    private static String command(Consumer<ArtifactTarget> command) throws InterruptedException {
        // A new target for each command, since the result is read back from that target.
        ArtifactTarget target = new ArtifactTarget();
        inTransaction(() -> {
            command.accept(target);
            return null;
        });
        // Polls up to 200 times at 25 ms, about 5 seconds, before declaring the command stuck.
        for (int i = 0; i < 200; i++) {
            String result = inTransaction(target::toString);
            if (!result.startsWith("ArtifactTarget (running)")) {
                return result;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the command did not complete");
    }

    /**
     * Same result hand-off as before, but with a Supplier, so no checked exceptions need wrapping.
     */
    private static <T> T inTransaction(Supplier<T> body) {
        Object[] result = new Object[1];
        new Transaction("test") {
            @Override
            protected void run() {
                result[0] = body.get();
            }
        }.execute();
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
