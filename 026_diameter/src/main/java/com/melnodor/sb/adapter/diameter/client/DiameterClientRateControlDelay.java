package com.melnodor.sb.adapter.diameter.client;

/**
 * Spaces successive messages at least deltaTimeNs apart.
 */
public class DiameterClientRateControlDelay {
    private final long deltaTimeNs;
    private long nextMessageTimeNs;
    
    public DiameterClientRateControlDelay(long maxTps) {
        // maxTps must be nonzero; 1000 gives 1_000_000 ns between messages.
        this.deltaTimeNs = 1000 * 1000 * 1000 / maxTps;
    }
    
    public long getWakeTime(long messageTimeNs) {
        nextMessageTimeNs += deltaTimeNs;
        // If we haven't received any messages in awhile, it is time to reset our timer to the current time.
        if (nextMessageTimeNs < messageTimeNs) {
            nextMessageTimeNs = messageTimeNs;
        }
        
        return nextMessageTimeNs;
    }
}
