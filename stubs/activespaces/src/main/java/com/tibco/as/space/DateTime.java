// Stand-in for ActiveSpaces' date-time field value: milliseconds since the epoch.
package com.tibco.as.space;

public final class DateTime {
    private final long millis;

    private DateTime(long millis) {
        this.millis = millis;
    }

    public static DateTime create(long millis) {
        return new DateTime(millis);
    }

    public long getTimeInMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return new java.sql.Timestamp(millis).toString();
    }
}
