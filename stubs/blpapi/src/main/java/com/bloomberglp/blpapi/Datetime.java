// Stand-in for BLPAPI's Datetime: a date, a time of day or both, with the parts it holds.
package com.bloomberglp.blpapi;

import java.util.Calendar;
import java.util.TimeZone;

public class Datetime {
    public static final int HOURS = 0x1, MINUTES = 0x2, SECONDS = 0x4, MILLISECONDS = 0x8, OFFSET = 0x10, YEAR = 0x20,
            MONTH = 0x40, DAY = 0x80, DATE = YEAR | MONTH | DAY, TIME = HOURS | MINUTES | SECONDS;
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final int parts;

    /** A date and a time of day with milliseconds, in UTC. */
    public Datetime(int year, int month, int day, int hour, int minute, int second, int milliSecond) {
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, milliSecond);
        parts = DATE | TIME | MILLISECONDS;
    }

    /** A time of day only. */
    public Datetime(int hour, int minute, int second, int milliSecond) {
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milliSecond);
        parts = TIME | MILLISECONDS;
    }

    public boolean hasParts(int mask) {
        return (parts & mask) == mask;
    }

    public Calendar calendar() {
        return (Calendar) calendar.clone();
    }

    public int hour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int minute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int second() {
        return calendar.get(Calendar.SECOND);
    }

    public int milliSecond() {
        return calendar.get(Calendar.MILLISECOND);
    }

    @Override
    public String toString() {
        return String.format(hasParts(DATE) ? "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS.%1$tL" : "%1$tH:%1$tM:%1$tS.%1$tL", calendar);
    }
}
