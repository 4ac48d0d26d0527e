// Stand-in for the CME MDP3 handler's MaturityMonthYear holder: year, month, day and week, each of which may be absent.
package com.epam.cme.mdp3.sbe.message;

public class SbeMonthYear {
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer week;

    public void reset() {
        year = month = day = week = null;
    }

    /** Sets the parts; a null part is absent. */
    public void set(Integer year, Integer month, Integer day, Integer week) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = week;
    }

    public boolean isNullYear() {
        return year == null;
    }

    public int getYear() {
        return year;
    }

    /** True when the month part is absent. */
    public boolean isMonthYear() {
        return month == null;
    }

    public short getMonth() {
        return month.shortValue();
    }

    /** True when the day part is absent. */
    public boolean isDayYear() {
        return day == null;
    }

    public short getDay() {
        return day.shortValue();
    }

    /** True when the week part is absent. */
    public boolean isWeekYear() {
        return week == null;
    }

    public short getWeek() {
        return week.shortValue();
    }
}
