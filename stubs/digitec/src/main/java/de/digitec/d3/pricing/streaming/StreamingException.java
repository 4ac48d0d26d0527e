// Stand-in for the Digitec D3 streaming client's StreamingException: a request the service could not make.
package de.digitec.d3.pricing.streaming;

public class StreamingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamingException(String message) {
        super(message);
    }
}
