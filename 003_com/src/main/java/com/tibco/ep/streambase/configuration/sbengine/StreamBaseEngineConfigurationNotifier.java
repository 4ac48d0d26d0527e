package com.tibco.ep.streambase.configuration.sbengine;

import java.nio.file.Path;

/**
 * Publishes the engine settings of the active configuration to the rest of the engine: the engine
 * data area and how long the artifact service waits for artifacts.
 */
public final class StreamBaseEngineConfigurationNotifier {

    private static volatile Path engineDataAreaPath;

    private static volatile int artifactServiceWaitTime = StreamBaseSpecific.DEFAULT_ARTIFACT_WAIT_MILLISECONDS;

    private StreamBaseEngineConfigurationNotifier() {
    }

    /**
     * @return the engine data area, or null if no configuration has set one
     */
    public static Path getEngineDataAreaPath() {
        return engineDataAreaPath;
    }

    static void setEngineDataAreaPath(Path path) {
        engineDataAreaPath = path;
    }

    /**
     * @return milliseconds to wait for the artifacts an engine needs at startup
     */
    public static int getArtifactServiceWaitTime() {
        return artifactServiceWaitTime;
    }

    static void setArtifactServiceWaitTime(int milliseconds) {
        artifactServiceWaitTime = milliseconds;
    }
}
