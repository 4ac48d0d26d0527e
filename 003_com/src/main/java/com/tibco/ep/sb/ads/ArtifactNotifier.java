package com.tibco.ep.sb.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    /**
     * Receives a message an administrator sent to the operators registered for an artifact. By
     * default it is logged, at its severity, under the notifier's class.
     */
    default void artifactMessage(ArtifactMessage message) {
        Logger logger = LoggerFactory.getLogger(getClass());
        String text = message.getSource() + " [" + message.getMessageCode() + "] " + message.getMessage()
                + " (artifact type=" + message.getType() + " name=" + message.getName() + " version="
                + message.getVersion() + ")";
        ArtifactMessage.Severity severity = message.getSeverity() == null ? ArtifactMessage.Severity.INFO
                : message.getSeverity();
        switch (severity) {
        case ERROR:
            logger.error(text);
            break;
        case WARN:
            logger.warn(text);
            break;
        case DEBUG:
            logger.debug(text);
            break;
        case TRACE:
            logger.trace(text);
            break;
        default:
            logger.info(text);
        }
    }
}
