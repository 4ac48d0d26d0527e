package com.tibco.ep.streambase.configuration.sbengine;

import java.util.List;

/**
 * What the deploy file of an engine is made from: the active deployments, and the module the
 * engine was started with, if any.
 */
interface SBDeployObjects {

    List<EventFlowDeployment> getEventFlowDeployments();

    /** The module to run in the deploy container, or null. */
    String getDeployModuleName();

    String getDeployContainerName();

    /** Whether all containers start suspended, or null to leave it to each container. */
    Boolean isSuspendContainers();
}
