// Stand-in for the ACTIV middleware's date and time field value.
package com.activfinancial.middleware.fieldtypes;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTime extends FieldType {
    private final Date date;
    private final Time time;

    public DateTime(Date date, Time time) {
        this.date = date;
        this.time = time;
    }

    public Calendar getCalendar() {
        return getCalendar(TimeZone.getDefault());
    }

    public Calendar getCalendar(TimeZone zone) {
        Calendar c = date.getCalendar(zone);
        Calendar t = time.getCalendar(zone);
        for (int f : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
            c.set(f, t.get(f));
        }
        return c;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_DATE_TIME;
    }

    @Override
    public String toString() {
        return date + " " + time;
    }
}
