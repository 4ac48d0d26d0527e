/*
 * Supplies wall-clock time to the runtime: the target time is the current system time in
 * milliseconds, and a future timestamp adds a converted duration to it. Calls to advance the clock
 * throw, acceleration registration does nothing, and each timer is a new DtmTimer.
 */
package com.melnodor.sb.runtime.dtm;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.InternalTimer;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.TimeServiceInternal;

import java.util.concurrent.TimeUnit;

public class DtmTimeService implements TimeServiceInternal {

    public long getTargetTime() {
        return System.currentTimeMillis();
    }
    
    /** Unsupported. */
    public void advanceBy(long l, TimeUnit u) throws StreamBaseException {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }
    
    /** Unsupported. */
    public void advanceTo(long l) throws StreamBaseException {
        throw new StreamBaseException(Messages.getString("methodcall.notapplicable"));
    }
    
    public Timestamp getFutureTimestamp(long l, TimeUnit u) {
        // The duration is converted to milliseconds before it is added; for example, 2 SECONDS
        // adds 2000 to the current time.
        return Timestamp.msecs(0L, getTargetTime()+TimeUnit.MILLISECONDS.convert(l, u));
    }
    
    public void registerAccelerationNotifications(ParallelModule parallelModule) {
    }
    
    public void unregisterAccelerationNotifications(ParallelModule parallelModule) {
    }
    
    public InternalTimer createTimer(String nameHint) {
        return new DtmTimer(nameHint, "__none_");
    }
}
