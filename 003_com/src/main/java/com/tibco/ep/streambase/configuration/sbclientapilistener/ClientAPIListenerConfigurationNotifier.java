package com.tibco.ep.streambase.configuration.sbclientapilistener;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationNotifier;
import com.kabira.platform.switchconfig.Version;

/**
 * Checks that the realm and profile an EventFlow client API listener names can be referenced, and
 * records the listener as their referencer while its configuration is active.
 */
final class ClientAPIListenerConfigurationNotifier extends ConfigurationNotifier {

    @Override
    protected void validateActivate(Version activating) throws ConfigurationException {
        for (Config c : activating.getConfigs()) {
            if (c instanceof ClientAPIListener) {
                ((ClientAPIListener) c).runtimeValidate();
            }
        }
    }

    @Override
    protected void activated(Version activated) {
        for (Config c : activated.getConfigs()) {
            if (c instanceof ClientAPIListener) {
                ((ClientAPIListener) c).addReferences();
            }
        }
    }

    @Override
    protected void deactivated(Version deactivated) {
        for (Config c : deactivated.getConfigs()) {
            if (c instanceof ClientAPIListener) {
                ((ClientAPIListener) c).removeReferences();
            }
        }
    }
}
