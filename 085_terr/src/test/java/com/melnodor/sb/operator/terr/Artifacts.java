package com.melnodor.sb.operator.terr;

import com.kabira.platform.Transaction;
import com.tibco.ep.sb.ads.internal.ArtifactTarget;

import java.util.function.Consumer;

/**
 * Delivers artifacts as an administrator does: loaded, then activated through the artifact target of the
 * embedded server's node.
 */
final class Artifacts {
    private Artifacts() {
    }

    static String deliver(String type, String name, String version, String base64) throws InterruptedException {
        String loaded = command(t -> t.load(type, name, version, null, null, base64, null, "base64", true));
        return loaded + command(t -> t.activate(type, name, version, true));
    }

    /** Runs an artifact command and waits for its result: the target's table, or its failure. */
    private static String command(Consumer<ArtifactTarget> command) throws InterruptedException {
        ArtifactTarget target = new ArtifactTarget();
        inTransaction(() -> command.accept(target));
        for (int i = 0; i < 400; i++) {
            String[] result = new String[1];
            inTransaction(() -> result[0] = target.toString());
            if (!result[0].startsWith("ArtifactTarget (running)")) {
                return result[0];
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the artifact command did not complete");
    }

    private static void inTransaction(Runnable body) {
        new Transaction("artifact") {
            @Override
            protected void run() {
                body.run();
            }
        }.execute();
    }
}
