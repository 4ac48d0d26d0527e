// Stand-in for the Digitec D3 streaming client's factory of services.
package de.digitec.d3.pricing.streaming;

public class StreamingServiceFactory {
    /** A service for the D3 server at host:port; it connects when connect() is called. */
    public StreamingService createStreamingService(String host, int port) {
        return new StreamingService(host, port);
    }
}
