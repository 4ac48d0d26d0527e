/*
 * Base for rate controllers. Its constructor takes a one-time snapshot of the element's status
 * port, overall TPS, per-origin TPS and rate control type from the shared instance, so later
 * configuration changes do not reach an existing controller. The default rateControl returns NONE,
 * neither shedding nor delaying, and subclasses override it.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

public abstract class DiameterClientRateController {
    protected final DiameterSharedInstance diameterSharedInstance;
    protected final String configElement;
    protected final StatusPort statusPort;
    protected final int overallTPS;
    protected final int tps;    
    protected final DiameterConfiguration.RateControlType rateControlType;
    /**
     * Nanoseconds per millisecond, used to split a sleep into the millisecond and nanosecond
     * arguments of Thread.sleep.
     */
    protected final long nanosInMillisecond = 1000 * 1000;

    
    public DiameterClientRateController(DiameterSharedInstance diameterSharedInstance, String configElement) {
        this.diameterSharedInstance = diameterSharedInstance;
        this.configElement = configElement;
        statusPort = diameterSharedInstance.getStatusPort(configElement);
        overallTPS = diameterSharedInstance.getConfiguration(configElement).getOverallTPS();
        tps = diameterSharedInstance.getConfiguration(configElement).getTPS();        
        rateControlType = diameterSharedInstance.getConfiguration(configElement).getRateControlType();
    }
    
    public DiameterConfiguration.RateControlType rateControl(DiameterClientHandler clientHandler, long timeNs) {
        return DiameterConfiguration.RateControlType.NONE;
    }
}
