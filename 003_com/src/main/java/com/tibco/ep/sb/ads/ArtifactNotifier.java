package com.tibco.ep.sb.ads;

/**
 * Told by the artifact service when an artifact an operator registered for is activated or
 * deactivated; the operator may refuse the change in the validation calls.
 */
public interface ArtifactNotifier
{
    /**
     * @param currentArtifact the active artifact, or null
     * @param newArtifact the artifact to activate
     * @throws ArtifactException to refuse the activation
     */
    void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException;

    /**
     * @param oldArtifact the artifact that was active, or null
     */
    void activated(Artifact oldArtifact, Artifact newArtifact);

    /**
     * @throws ArtifactException to refuse the deactivation
     */
    void validateDeactivation(Artifact oldArtifact) throws ArtifactException;

    void deactivated(Artifact oldArtifact);
}
