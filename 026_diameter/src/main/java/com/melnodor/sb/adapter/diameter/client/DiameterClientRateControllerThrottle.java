/*
 * Paces sends by blocking the calling thread rather than dropping messages, and rateControl always
 * returns NONE. Each call advances two schedules: an overall one at overallTPS and one per origin
 * host at tps. Each schedule spaces its slots 1e9/maxTps ns apart; for example, 1000 TPS gives
 * 1,000,000 ns. The caller sleeps until the later of its two slots.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

import java.util.HashMap;
import java.util.Map;

public class DiameterClientRateControllerThrottle extends DiameterClientRateController {    
    private final DiameterClientRateControlDelay totalRateControlDelay;
    private final Map<String, DiameterClientRateControlDelay> originRateControlDelay = new HashMap<>();     
    
    public DiameterClientRateControllerThrottle(DiameterSharedInstance diameterSharedInstance, String configElement) {
        super(diameterSharedInstance, configElement);
        totalRateControlDelay = new DiameterClientRateControlDelay(overallTPS);
    }
    
    @Override
    public DiameterConfiguration.RateControlType rateControl(DiameterClientHandler clientHandler, long timeNs) {
        // Both schedules advance on every call, even when no sleep follows, so each message
        // reserves a slot in each.
        long overallWakeTime = totalRateControlDelay.getWakeTime(timeNs);
        
        long originWakeTime = 0;
        // An origin host's schedule is created the first time that host is seen and kept for the
        // controller's lifetime.
        DiameterClientRateControlDelay origin = originRateControlDelay.get(clientHandler.getOriginHost());
        if (origin == null) {
            origin = new DiameterClientRateControlDelay(tps);
            originRateControlDelay.put(clientHandler.getOriginHost(), origin);
        }
        originWakeTime = origin.getWakeTime(timeNs);
        
        // Waiting for the later slot keeps both the overall limit and the per-origin limit.
        long wakeTime = overallWakeTime > originWakeTime ? overallWakeTime : originWakeTime;
        if (wakeTime > timeNs) {
            long sleepTime = wakeTime - timeNs;
            
            // An interrupted sleep ends early and keeps the thread's interrupt status.
            while (true) {
                try {
                    if (sleepTime > 0) {
                        // For example, a sleepTime of 2,500,000 ns becomes sleep(2, 500000). The
                        // modulo keeps the nanosecond argument within 0 to 999999, which
                        // Thread.sleep requires.
                        if (sleepTime >= nanosInMillisecond) {
                            Thread.sleep(sleepTime/nanosInMillisecond, (int)(sleepTime%nanosInMillisecond));
                        } else {
                            Thread.sleep(0, (int)(sleepTime));
                        }
                    }
                    
                    break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        return DiameterConfiguration.RateControlType.NONE;
    }
}
