// Stand-in for the RFA Java client: a DATE, TIME or DATETIME value.
package com.reuters.rfa.omm;

public class OMMDateTime extends OMMData {
    private final int[] parts;

    /** parts: year, month, day, hour, minute, second, millisecond, microsecond, nanosecond. */
    OMMDateTime(short type, int... parts) {
        super(type);
        this.parts = parts.clone();
    }

    public int getYear() {
        return parts[0];
    }

    public int getMonth() {
        return parts[1];
    }

    public int getDate() {
        return parts[2];
    }

    public int getHour() {
        return parts[3];
    }

    public int getMinute() {
        return parts[4];
    }

    public int getSecond() {
        return parts[5];
    }

    public int getMillisecond() {
        return parts[6];
    }

    public int getMicrosecond() {
        return parts[7];
    }

    public int getNanosecond() {
        return parts[8];
    }

    /** The date and time in this JVM's time zone (a TIME on 1 January 1970). */
    public java.util.Date toDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(type == OMMTypes.TIME ? 1970 : parts[0], type == OMMTypes.TIME ? 0 : parts[1] - 1,
            type == OMMTypes.TIME ? 1 : parts[2], parts[3], parts[4], parts[5]);
        c.set(java.util.Calendar.MILLISECOND, parts[6]);
        return c.getTime();
    }

    @Override
    public String toString() {
        String date = String.format("%02d/%02d/%04d", parts[2], parts[1], parts[0]);
        String time = String.format("%02d:%02d:%02d:%03d", parts[3], parts[4], parts[5], parts[6]);
        return type == OMMTypes.DATE ? date : type == OMMTypes.TIME ? time : date + " " + time;
    }
}
