package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * A connection from an output stream of one container to an input stream of another; both are
 * given as container.stream.
 */
final class ContainerConnection extends Configuration {

    @Configuration.Mandatory
    String source;

    @Configuration.Mandatory
    String destination;
}
