/*
 * Picks the connector transport from the element's configured network protocol. SCTP gets
 * DiameterClientSCTPConnector, and any other protocol value gets DiameterClientTCPConnector.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterConfiguration;

public class DiameterClientConnectorFactory {
    
    
    public static DiameterClientConnector createDiameterClientConnector(DiameterClientSharedInstance diameterSharedInstance,
            String configElement){
        DiameterConfiguration config = diameterSharedInstance.getConfiguration(configElement);
        switch(config.getNetworkProtocol()){
        case SCTP:  return new DiameterClientSCTPConnector(diameterSharedInstance, configElement);
                    
        // Covers TCP and every protocol value other than SCTP.
        default:    return new DiameterClientTCPConnector(diameterSharedInstance, configElement);
        }
    }

}
