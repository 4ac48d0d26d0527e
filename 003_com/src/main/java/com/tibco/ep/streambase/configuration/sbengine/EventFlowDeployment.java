package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * What an engine runs: modules in containers, and the connections between the containers.
 */
final class EventFlowDeployment extends Configuration {

    /** Modules in containers that take the container defaults. */
    Module[] modules;

    /** Containers by name, with their settings. */
    Map<Container> containers;

    ContainerConnection[] containerConnections;
}
