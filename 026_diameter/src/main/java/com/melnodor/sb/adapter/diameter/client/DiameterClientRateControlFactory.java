/*
 * Picks a rate controller from a configuration element's rate control type. SHED gives a shedding
 * controller and THROTTLE gives a delaying one. Any other type, such as NONE, returns null.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

public class DiameterClientRateControlFactory {
    public static DiameterClientRateController createDiameterClientRateController(DiameterSharedInstance diameterSharedInstance, String configElement) {
        // Only the type is read here; the chosen controller reads its TPS limits in its own
        // constructor.
        switch (diameterSharedInstance.getConfiguration(configElement).getRateControlType()) {
            case SHED:
                return new DiameterClientRateControllerShed(diameterSharedInstance, configElement);
            case THROTTLE:
                return new DiameterClientRateControllerThrottle(diameterSharedInstance, configElement);
        }        
        
        return null;
    }
}
