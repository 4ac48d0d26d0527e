package com.tibco.ep.sb.ads;

import com.tibco.ep.sb.ads.internal.ArtifactService;

/**
 * What an operator uses to take part in artifact distribution: it installs its notifiers and
 * registers for the artifacts it needs.
 */
public class OperatorArtifactManager
{
    private final String m_operatorName;
    private final ArtifactService m_service;

    private OperatorArtifactManager(String operatorName)
    {
        m_operatorName = operatorName;
        m_service = ArtifactService.getArtifactService();
    }

    /**
     * @param operatorName the fully qualified name of the operator
     */
    public static OperatorArtifactManager getOperatorArtifactManager(String operatorName)
    {
        return new OperatorArtifactManager(operatorName);
    }

    /**
     * @return the notifier this one replaced, or null
     */
    public ArtifactNotifier registerArtifactNotifier(String artifactType, ArtifactNotifier notifier)
    {
        return m_service.registerArtifactNotifier(m_operatorName, artifactType, notifier);
    }

    /**
     * @throws ArtifactException if the descriptor is incomplete or no notifier is installed for
     *         its type
     */
    public void registerForArtifact(ArtifactDescriptor artifactDescriptor) throws ArtifactException
    {
        m_service.registerForArtifact(m_operatorName, artifactDescriptor);
    }
}
