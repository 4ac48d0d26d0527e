package com.tibco.ep.streambase.configuration.sbclientapilistener;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

public final class APIListenerAddress extends Configuration {

    /**
     * Port used when the configuration does not set portNumber.
     */
    public static final int DEFAULT_LISTEN_PORT = 10000;

    /**
     * The port number for the address to listen on.
     */
    public int portNumber = DEFAULT_LISTEN_PORT;
}
