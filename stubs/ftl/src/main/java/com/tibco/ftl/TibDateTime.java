// Stand-in for com.tibco.ftl.TibDateTime of the FTL Java client: a date-time field, seconds and nanoseconds since the
// epoch.
package com.tibco.ftl;

import java.time.Instant;
import java.util.Date;

public class TibDateTime {
    private long seconds;
    private long nanoseconds;

    public TibDateTime() {
    }

    public TibDateTime(long seconds, long nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public void setFromMillis(long millis) {
        seconds = Math.floorDiv(millis, 1000L);
        nanoseconds = Math.floorMod(millis, 1000L) * 1000000L;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getNanoseconds() {
        return nanoseconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1000000L);
    }

    @Override
    public String toString() {
        return Instant.ofEpochSecond(seconds, nanoseconds).toString();
    }
}
