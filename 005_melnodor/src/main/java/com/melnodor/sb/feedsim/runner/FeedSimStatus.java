/*
 * Extends Eclipse's MultiStatus with a tuple count, so one status object carries child statuses
 * and a processed-tuple number that stays zero until a caller sets it.
 */
package com.melnodor.sb.feedsim.runner;

import org.eclipse.core.runtime.MultiStatus;

public class FeedSimStatus extends MultiStatus {
    
    private long fTuplesProcessed;
    
    public FeedSimStatus(String pluginId, int code, String message,
        Throwable exception) {
        super(pluginId, code, message, exception);
    } 
    
    public long getTuplesProcessed() {
        return fTuplesProcessed;
    }
    
    public void setTuplesProcessed(long tuplesProcessed) {
        fTuplesProcessed = tuplesProcessed;
    }

}
