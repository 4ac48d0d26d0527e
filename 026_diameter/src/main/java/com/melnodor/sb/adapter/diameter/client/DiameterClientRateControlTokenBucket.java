/*
 * Counts messages in whole-second windows against a fixed allowance and reports how many it shed.
 * Each shouldRateControl call first checks whether timeNs starts a new second. If it does, it
 * reports the previous window's shed count, with the first shed time and origin, then refills the
 * allowance. The call then spends one unit, or counts the message as shed and returns true.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiameterClientRateControlTokenBucket {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        }          
     };
    
    protected final DiameterSharedInstance diameterSharedInstance;
    protected final String configElement;
    protected final long targetTPS;
    /**
     * The allowance left in the current second. It stays 0 until the first refill.
     */
    protected long tps;
    protected long currentSecond = 0;
    protected final long oneSecondNs = 1000 * 1000 * 1000;
    private long shedMessages;
    private String firstOrigin;
    private long firstTimeNs;

    
    public DiameterClientRateControlTokenBucket(DiameterSharedInstance diameterSharedInstance, String configElement, long targetTPS) {
        this.diameterSharedInstance = diameterSharedInstance;
        this.configElement = configElement;
        this.targetTPS = targetTPS;
    }
    
    public boolean shouldRateControl(DiameterClientHandler clientHandler, long timeNs) {
        if (checkStartNewSession(timeNs)) {
            if (shedMessages > 0) {
                // Converts firstTimeNs to wall-clock time by subtracting the elapsed nanoTime, in
                // milliseconds, from currentTimeMillis. The result is correct only when timeNs
                // values come from System.nanoTime.
                String firstMsgShed = dateFormat.get().format(new Date(System.currentTimeMillis() - (System.nanoTime() - firstTimeNs)/1000000));
                // A null handler marks the overall bucket, which is reported without an origin
                // host.
                if (clientHandler == null) {
                   diameterSharedInstance.getStatusPort(configElement)
                   .onStatus("Overall Rate Throttle Shed",
                           new String[] { "Time", firstMsgShed, "Total",
                                   Long.toString(shedMessages) });                   
                } else {
                    diameterSharedInstance.getStatusPort(configElement)
                    .onStatus("Rate Throttle Shed",
                            new String[] { "Time", firstMsgShed, "Total",
                                    Long.toString(shedMessages), "OriginHost",
                                    firstOrigin });
                }
            }
            
            // The reset follows the report so that the next window's count starts at zero.
            resetValues();
        }
        if (isOverLimit()) {
            ++shedMessages;
            // Only the first shed in a window records its origin and time for the report.
            if (shedMessages == 1) {
                firstOrigin = (clientHandler == null) ? "" : clientHandler.getOriginHost();
                firstTimeNs = timeNs;
            }
            return true;
        }
        
        return false;
    }
    
    private void resetValues() {
        shedMessages = 0;
        firstOrigin = "";
        firstTimeNs = 0;
    }
    
    protected boolean checkStartNewSession(long timeNs) {
        // For example, timeNs 5,300,000,000 gives second 5, so every time in [5e9, 6e9) shares one
        // window. Any change of second, forward or back, refills the allowance.
        long second = timeNs/oneSecondNs;
        if (currentSecond != second) {
            currentSecond = second;
            tps = targetTPS;
            return true;
        }
        
        return false;
    }
    
    protected boolean isOverLimit() {
        // With targetTPS 3, calls one to three take tps from 3 down to 0 and return false, and
        // call four returns true. A targetTPS of 0 sheds every message.
        if (tps > 0) {
            --tps;
            return false;
        }
        
        return true;
    }
}
