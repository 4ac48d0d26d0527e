// Stand-in for com.tibco.tibrv.TibrvDate of the Rendezvous Java API: a date-time field, seconds and nanoseconds
// since the epoch.
package com.tibco.tibrv;

import java.time.Instant;

public class TibrvDate {
    private final long seconds;
    private final int nanoseconds;

    public TibrvDate(long msecs) {
        this.seconds = Math.floorDiv(msecs, 1000L);
        this.nanoseconds = (int) Math.floorMod(msecs, 1000L) * 1000000;
    }

    public TibrvDate(long seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public TibrvDate(java.util.Date date) {
        this(date.getTime());
    }

    public long getTimeSeconds() {
        return seconds;
    }

    public int getTimeNanoseconds() {
        return nanoseconds;
    }

    public long getTime() {
        return seconds * 1000L + nanoseconds / 1000000;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TibrvDate && ((TibrvDate) o).seconds == seconds && ((TibrvDate) o).nanoseconds == nanoseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanoseconds;
    }

    @Override
    public String toString() {
        return Instant.ofEpochSecond(seconds, nanoseconds).toString();
    }
}
