package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;

/**
 *
 * Class to implement the notifier callback for the artifact service component
 *
 */
class ComponentNotifier extends Notifier {

    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    /**
     * postConfigurationTerminate
     *
     * Release resources acquired with the engine metadata.
     */
    @Override
    protected void postConfigurationTerminate() {
        Target.unregister("artifact");
        //
        // Cleanup artifact service resources for this engine.
        //
        ArtifactService.getArtifactService().engineCleanup();
    }

    @Override
    protected void preConfigurationTerminate() {

    }
    /**
     * preConfigurationInitialize
     *
     * Set up resources in engine metadata.
     */
    @Override
    protected void preConfigurationInitialize() throws ComponentException {
        //
        // Register the artifact target
        //
        Target.register(ArtifactTarget.class);
        //
        // Set up for faster remote node access
        //
        CacheManager.Cache cache =
                CacheManager.getOrCreateCache("ADS Remote Node References");
        // Caches every Node and NodeFileCopy object locally, so remote node lookups avoid repeated
        // fetches.
        cache.setSizePercent(100);
        cache.addClass(Node.class);
        cache.addClass(NodeFileCopy.class);
        cache.enable();
        //
        // Create singletons for holding local node names and file copy commands
        //
        Node.createSingleton();
        NodeFileCopy.createSingleton();
        //
        // Initialize the artifact service
        //
        try {

            ArtifactService.getArtifactService().initialize();
        } catch (ArtifactException e) {
            // Wraps the error, so component initialization fails and keeps the cause.
            throw new ComponentException(MessageFormat.format("Artifact Distribution Service initialization error: {0}", e.getMessage()), e);
        }
        //
        // Register the directed targets
        //
        new CallNotifierDirectedTargetEx();
        new CallMessageNotifierDirectedTarget();
        //
        // Create artifact notifier class. This is a singleton and only need to be
        // created once
        //
        NodeNotifier.getOrCreate();
        //
        // Create ActiveNode object for local node name
        //
        ActiveNode.getOrCreate(NODE_NAME);
    }


}
