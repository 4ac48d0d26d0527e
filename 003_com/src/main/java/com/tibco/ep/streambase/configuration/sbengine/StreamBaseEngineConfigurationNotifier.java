package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationNotifier;
import com.kabira.platform.switchconfig.Version;

import java.nio.file.Path;

/**
 * Validates and activates the engine configurations (the server settings, and the containers
 * and modules of the EventFlow deployments), and publishes the engine settings of the active
 * configuration to the rest of the engine: the engine data area and how long the artifact service
 * waits for artifacts.
 */
public final class StreamBaseEngineConfigurationNotifier extends ConfigurationNotifier {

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

    /**
     * Every object of the configuration is checked; one exception reports all of their errors.
     */
    @Override
    protected void validateActivate(Version activating) throws ConfigurationException {
        ValidationContext vc = new ValidationContext();
        DTMConfigDesc desc = new DTMConfigDesc(activating);
        StringBuilder errorBuffer = new StringBuilder();
        for (Config c : activating.getConfigs()) {
            try {
                if (c instanceof StreamBaseSpecific) {
                    ((StreamBaseSpecific) c).runtimeValidateActivate(vc, desc);
                } else if (c instanceof EventFlowDeployment) {
                    EventFlowDeployment deployment = (EventFlowDeployment) c;
                    ValidateableNamedConfigMapUtils.runtimeValidateActivate(deployment.containers, null, vc, desc, errorBuffer);
                    if (deployment.modules != null) {
                        for (Module module : deployment.modules) {
                            module.runtimeValidateActivate(module.containerName, vc, desc);
                        }
                    }
                }
            } catch (ConfigurationException e) {
                errorBuffer.append(e.getMessage()).append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
        }
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    @Override
    protected void activated(Version activated) {
        DTMConfigDesc desc = new DTMConfigDesc(activated);
        for (Config c : activated.getConfigs()) {
            if (c instanceof StreamBaseSpecific) {
                ((StreamBaseSpecific) c).onActivate(desc);
            } else if (c instanceof EventFlowDeployment) {
                EventFlowDeployment deployment = (EventFlowDeployment) c;
                ValidateableNamedConfigMapUtils.onActivate(deployment.containers, null, desc);
                if (deployment.modules != null) {
                    for (Module module : deployment.modules) {
                        module.onActivate(module.containerName, desc);
                    }
                }
            }
        }
    }

    @Override
    protected void deactivated(Version deactivated) {
        DTMConfigDesc desc = new DTMConfigDesc(deactivated);
        for (Config c : deactivated.getConfigs()) {
            if (c instanceof StreamBaseSpecific) {
                ((StreamBaseSpecific) c).onDeactivate(desc);
            } else if (c instanceof EventFlowDeployment) {
                EventFlowDeployment deployment = (EventFlowDeployment) c;
                ValidateableNamedConfigMapUtils.onDeactivate(deployment.containers, null, desc);
                if (deployment.modules != null) {
                    for (Module module : deployment.modules) {
                        module.onDeactivate(module.containerName, desc);
                    }
                }
            }
        }
    }
}
