// Stand-in for the ACTIV middleware's time of day field value (of today, in the given or the local zone).
package com.activfinancial.middleware.fieldtypes;

import java.util.Calendar;
import java.util.TimeZone;

public class Time extends FieldType {
    private final int hour, minute, second, millisecond;

    public Time(int hour, int minute, int second, int millisecond) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    public Calendar getCalendar() {
        return getCalendar(TimeZone.getDefault());
    }

    public Calendar getCalendar(TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millisecond);
        return c;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_TIME;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d.%03d", hour, minute, second, millisecond);
    }
}
