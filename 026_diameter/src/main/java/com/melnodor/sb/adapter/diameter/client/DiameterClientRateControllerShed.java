package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage rate shed logic for the client to send less then rateLimit TPS messages per second to the server.
 */
public class DiameterClientRateControllerShed extends DiameterClientRateController {
    private DiameterClientRateControlTokenBucket totalRateControlData;
    private Map<String, DiameterClientRateControlTokenBucket> originRateControlData = new HashMap<>();            
    
    public DiameterClientRateControllerShed(DiameterSharedInstance diameterSharedInstance, String configElement) {
        super(diameterSharedInstance, configElement);
        totalRateControlData = new DiameterClientRateControlTokenBucket(diameterSharedInstance, configElement, overallTPS);
    }
    
    @Override
    public DiameterConfiguration.RateControlType rateControl(DiameterClientHandler clientHandler, long timeNs) {
        // Always check overall throttle limit.        
        if (totalRateControlData.shouldRateControl(null, timeNs)) {
            // An overall shed returns before the per-origin bucket is charged, so shed messages
            // use no origin tokens.
            return DiameterConfiguration.RateControlType.SHED;
        }
                
        // Per Origin protect against non equal load between all servers.
        DiameterClientRateControlTokenBucket originBucket = originRateControlData.get(clientHandler.getOriginHost());
        // Buckets are created on first use per origin host with the per-origin tps and are never
        // removed here. clientHandler must be non-null.
        if (originBucket == null) {
            originBucket = new DiameterClientRateControlTokenBucket(diameterSharedInstance, configElement, tps);
            originRateControlData.put(clientHandler.getOriginHost(), originBucket);
        }
        if (originBucket.shouldRateControl(clientHandler, timeNs)) {
            return DiameterConfiguration.RateControlType.SHED;
        } 
        
        return DiameterConfiguration.RateControlType.NONE;
    }
}
