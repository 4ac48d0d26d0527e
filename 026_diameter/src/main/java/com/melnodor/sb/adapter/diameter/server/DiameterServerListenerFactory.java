/*
 * Chooses the listener transport from the element's configured network protocol: SCTP gets an SCTP
 * listener and every other value gets a TCP listener.
 */
package com.melnodor.sb.adapter.diameter.server;

public class DiameterServerListenerFactory {

    public static DiameterServerListener createDiameterServerListener(
            DiameterServerSharedInstance diameterSharedInstance,
            String configElement) {

        DiameterServerListener diameterServerListener = null;

        // Because of the default branch, any protocol value other than SCTP falls back to TCP.
        switch (diameterSharedInstance.getConfiguration(configElement).getNetworkProtocol()) {
            case SCTP:
                diameterServerListener = new DiameterServerSCTPListener(diameterSharedInstance, configElement);
                break;
            default:
                diameterServerListener = new DiameterServerTCPListener(diameterSharedInstance, configElement);
                break;
        }

        return diameterServerListener;
    }
}
