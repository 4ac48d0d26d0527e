// Stand-in for the Digitec D3 streaming client's listener interface: updates, errors and service faults.
package de.digitec.d3.pricing.streaming;

public interface StreamingServiceListener {
    void processUpdate(UpdateMessage message);

    void processError(ErrorMessage message);

    void processServiceException(Throwable exception);
}
