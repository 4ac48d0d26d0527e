// Stand-in for the ACTIV middleware's date field value (midnight of the date, in the given or the local zone).
package com.activfinancial.middleware.fieldtypes;

import java.util.Calendar;
import java.util.TimeZone;

public class Date extends FieldType {
    private final int year, month, day;

    public Date(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public Calendar getCalendar() {
        return getCalendar(TimeZone.getDefault());
    }

    public Calendar getCalendar(TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_DATE;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
