package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * A container given together with its name, inside the list of modules of a deployment.
 */
final class Module extends Container {

    @Configuration.Mandatory
    String containerName;
}
