// Stand-in for the Forexster API's ConnectionStatusListener.
package com.forexster.api;

public interface ConnectionStatusListener {
    void connectionStatusChanged(ForexsterApi source, ConnectionStatus prevStatus, ConnectionStatus newStatus);
}
