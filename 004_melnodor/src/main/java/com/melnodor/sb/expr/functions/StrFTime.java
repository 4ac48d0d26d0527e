package com.melnodor.sb.expr.functions;

import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class StrFTime implements Serializable {
    /**
     * Built once when the class loads, from SimpleDateFormat in the default locale. Index 0 holds
     * Calendar.SUNDAY (DAY_OF_WEEK 1), so lookups use DAY_OF_WEEK - 1.
     */
    private static String[] WEEKDAYS_ABBV = getFormats("EEE", Calendar.DAY_OF_WEEK, 1, 7); //$NON-NLS-1$
    private static String[] WEEKDAYS_FULL = getFormats("EEEE", Calendar.DAY_OF_WEEK, 1, 7); //$NON-NLS-1$
    /**
     * Calendar.JANUARY is 0, so these tables are indexed directly by Calendar.MONTH and hold 12
     * entries each.
     */
    private static String[] MONTHS_ABBV = getFormats("MMM", Calendar.MONTH, Calendar.JANUARY, Calendar.DECEMBER); //$NON-NLS-1$
    private static String[] MONTHS_FULL = getFormats("MMMM", Calendar.MONTH, Calendar.JANUARY, Calendar.DECEMBER); //$NON-NLS-1$
    private static String AM_LC = "am"; //$NON-NLS-1$
    private static String AM_UC = "AM"; //$NON-NLS-1$
    private static String PM_LC = "pm"; //$NON-NLS-1$
    private static String PM_UC = "PM"; //$NON-NLS-1$

    /**
     * The composite specifiers expand these patterns recursively. A pattern may use only
     * calendar-branch specifiers, and must never contain the specifier that expands it.
     */
    private static String FORMAT_c   = "%a %d %b %Y %I:%M:%S %p %Z"; //$NON-NLS-1$
    private static String FORMAT_D   = "%m/%d/%y"; //$NON-NLS-1$
    private static String FORMAT_F   = "%Y-%m-%d"; //$NON-NLS-1$
    private static String FORMAT_r   = "%I:%M:%S %p"; //$NON-NLS-1$
    private static String FORMAT_T   = "%H:%M:%S"; //$NON-NLS-1$
    private static String FORMAT_PLUS = "%a %b %d %H:%M:%S %Z %Y"; //$NON-NLS-1$

    /**
     * This method appends formatted time data to the StringBuilder.
     * @param format The string indicating the type of format to use when returning the String
     * (identical to the format parameter in the {@link #compute(String, long, String) compute()}
     * method).  For a list of prepared formats, refer to that method.
     * @param calendar a Calendar object representing the date and/or time instant to be formatted.
     * @param tm a TM Object in the case that the format is relative.
     * @param out The StringBuilder into which to place the formatted string.
     * @throws EvalException thrown if format string is incomplete or specifies an incorrect
     * field.
     */
    private static void formatInto(String format, Calendar calendar, TM tm, StringBuilder out) throws EvalException {
        // Characters other than '%' are copied as they are. Each '%' consumes exactly one
        // following character as the specifier. With a calendar every specifier below is
        // available; without one, tm must be non-null and only H, M, S and f are accepted.
        int length = format.length();

        for (int i = 0; i < length; i++) {
            char c = format.charAt(i);

            if (c == '%') {
                c = ++i < length ? format.charAt(i) : '\uffff';

                if (c == '\uffff') {
                    throw new EvalException(Msg.format(Messages.getString("StrFTime.IncompleteFormatSpecifierAtEndException"))); //$NON-NLS-1$
                }

                char specifier = c;

                if (calendar != null) {
                    switch (specifier) {
                        // %a	abbreviated weekday name
                        // a	Mon, Tue, Wed, Thu, Fri, Sat, Sun
                        case 'a': {
                            out.append(WEEKDAYS_ABBV[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                            break;
                        }

                        // %A	full weekday name
                        // a	Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
                        case 'A': {
                            out.append(WEEKDAYS_FULL[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                            break;
                        }

                        // %b	abbreviated month name
                        // b	Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
                        case 'b':
                        case 'h': {
                            out.append(MONTHS_ABBV[calendar.get(Calendar.MONTH)]);
                            break;
                        }

                        // %B	full month name
                        // a	January, February, March, April, May, June, July, August, September,
                        //	    October, November, December
                        case 'B': {
                            out.append(MONTHS_FULL[calendar.get(Calendar.MONTH)]);
                            break;
                        }

                        // %c	equivalent to %a %d %b %Y %I:%M:%S %p %Z
                        // a	Sat 27 Dec 2008 10:18:44 AM EST
                        case 'c': {
                            formatInto(FORMAT_c, calendar, tm, out);
                            break;
                        }

                        // %C	century number
                        // a	20
                        case 'C': {
                            // Integer division gives the century: 2008 / 100 = 20.
                            add2(out, calendar.get(Calendar.YEAR) / 100);
                            break;
                        }

                        // %d	day of the month; single digits preceded by a zero
                        // a	00, 01, 02, ..., 31
                        case 'd': {
                            add2(out, calendar.get(Calendar.DATE));
                            break;
                        }

                        // %D	equivalent to %m/%d/%y
                        // a	12/27/08
                        case 'D': {
                            formatInto(FORMAT_D, calendar, tm, out);
                            break;
                        }

                        // %e	day of the month; single digits preceded by a blank
                        // a	0, 1, 2, ..., 31
                        case 'e': {
                            add2Space(out, calendar.get(Calendar.DATE));
                            break;
                        }

                        // %F	equivalent to %Y-%m-%d
                        // a	2008-12-27
                        case 'F': {
                            formatInto(FORMAT_F, calendar, tm, out);
                            break;
                        }

                        // %f	milliseconds; always 3 digits
                        // a	000, 001, 002, ..., 999
                        case 'f': {
                            add3(out, calendar.get(Calendar.MILLISECOND));
                            break;
                        }

                        // %G	year as a decimal number with century
                        // a	2008
                        case 'G': {
                            add4(out, calendar.get(Calendar.YEAR));
                            break;
                        }

                        // %g	year as decimal number without century.
                        // Note: ignores ISO 8601 weeks
                        // a	08
                        case 'g': {
                            // add2 keeps only the last two digits, so 2008 prints "08"; the year
                            // is the calendar year, not an ISO week-based year.
                            add2(out, calendar.get(Calendar.YEAR));
                            break;
                        }

                        // %h	same as %b
                        // b	Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
                        // -- see case 'b':

                        // %H	hour (24 hour clock); single digits preceded by a zero
                        // a	00, 01, 02, ..., 23
                        case 'H': {
                            add2(out, calendar.get(Calendar.HOUR_OF_DAY));
                            break;
                        }

                        // %I	hour (12 hour clock); single digits preceded by a zero
                        // a	00, 01, 02, ..., 11
                        case 'I': {
                            // Calendar.HOUR runs 0..11, so noon and midnight both print "00".
                            add2(out, calendar.get(Calendar.HOUR));
                            break;
                        }

                        // %j	day of the year
                        // a	001, 002, 003, ..., 365
                        case 'j': {
                            add3(out, calendar.get(Calendar.DAY_OF_YEAR));
                            break;
                        }

                        // %k	hour (24 hour clock); single digits preceded by a blank
                        // a	0, 1, 2, ..., 23
                        case 'k': {
                            add2Space(out, calendar.get(Calendar.HOUR_OF_DAY));
                            break;
                        }

                        // %l	hour (12 hour clock); single digits preceded by a blank
                        // a	0, 1, 2, ..., 11
                        case 'l': {
                            add2Space(out, calendar.get(Calendar.HOUR));
                            break;
                        }

                        // %m	month; single digits preceded by a zero
                        // a	01, 02, 03, ..., 12
                        case 'm': {
                            // Calendar.MONTH is zero-based; adding 1 gives 1..12.
                            add2(out, calendar.get(Calendar.MONTH) + 1);
                            break;
                        }

                        // %M	minute; single digits preceded by a zero
                        // a	00, 01, 02, ..., 59
                        case 'M': {
                            add2(out, calendar.get(Calendar.MINUTE));
                            break;
                        }

                        // %n	newline
                        // a	\n
                        case 'n': {
                            out.append('\n');
                            break;
                        }

                        // %p	AM/PM
                        // a	AM, PM
                        case 'p': {
                            out.append((calendar.get(Calendar.AM_PM) == Calendar.AM) ? AM_UC : PM_UC);
                            break;
                        }

                        // %P	am/pm
                        // a	am, pm
                        case 'P': {
                            out.append((calendar.get(Calendar.AM_PM) == Calendar.AM) ? AM_LC : PM_LC);
                            break;
                        }

                        // %r	equivalent to %I:%M:%S %p
                        // a	08:14:05 PM
                        case 'r': {
                            formatInto(FORMAT_r, calendar, tm, out);
                            break;
                        }

                        // %s	seconds since the Epoch, UTC
                        // a	1230443028
                        case 's': {
                            // Integer division truncates toward zero, so instants before 1970 are
                            // rounded up toward zero rather than down.
                            out.append(calendar.getTimeInMillis() / (long)1000);
                            break;
                        }

                        // %S	seconds; single digits preceded by a zero
                        // a	00, 01, 02, ..., 59
                        case 'S': {
                            add2(out, calendar.get(Calendar.SECOND));
                            break;
                        }

                        // %t	tab
                        // a	\t
                        case 't': {
                            out.append('\t');
                            break;
                        }

                        // %T	equivalent to %H:%M:%S
                        // a	08:14:05
                        case 'T': {
                            formatInto(FORMAT_T, calendar, tm, out);
                            break;
                        }

                        // %u	weekday as a decimal number [1,7]
                        // a	1, 2, 3, 4, 5, 6, 7
                        case 'u': {
                            // Monday is 1 and Sunday is 7 here, unlike %w.
                            add1(out, dayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
                            break;
                        }

                        // %U	week number of the year
                        // a	00, 01, 02, ..., 53
                        case 'U': {
                            add2(out, calendar.get(Calendar.WEEK_OF_YEAR));
                            break;
                        }

                        // %V	week number of the year
                        // a	00, 01, 02, ..., 53
                        case 'V': {
                            add2(out, calendar.get(Calendar.WEEK_OF_YEAR));
                            break;
                        }

                        // %w	weekday as a decimal number [0,6]
                        // a	0, 1, 2, 3, 4, 5, 6
                        case 'w': {
                            // Sunday is 0 and Saturday is 6 here.
                            add1(out, calendar.get(Calendar.DAY_OF_WEEK) - 1);
                            break;
                        }

                        // %W	week number of the year
                        // a	00, 01, 02, ..., 53
                        case 'W': {
                            add2(out, calendar.get(Calendar.WEEK_OF_YEAR));
                            break;
                        }

                        // %x	equivalent to %D
                        // a	12/27/08
                        case 'x': {
                            formatInto(FORMAT_D, calendar, tm, out);
                            break;
                        }

                        // %X	equivalent to %T
                        // a	08:14:47
                        case 'X': {
                            formatInto(FORMAT_T, calendar, tm, out);
                            break;
                        }

                        // %y	year without the century; single digits preceded by a zero
                        // a	00, 01, 02, ..., 99
                        case 'y': {
                            add2(out, calendar.get(Calendar.YEAR));
                            break;
                        }

                        // %Y	year with the century
                        // a	2008
                        case 'Y': {
                            add4(out, calendar.get(Calendar.YEAR));
                            break;
                        }

                        // %z	numeric offset from GMT
                        // a	+0000
                        case 'z': {
                            TimeZone tz = calendar.getTimeZone();
                            // The offset is taken at this instant, so it includes daylight saving
                            // when that is in effect.
                            int off = tz.getOffset(calendar.getTimeInMillis());
                            addTzOffset(out, off);
                            break;
                        }

                        // %Z	timezone name
                        // a	EST
                        case 'Z': {
                            // A non-zero DST_OFFSET selects the zone's short daylight name instead
                            // of its standard name.
                            boolean daylight = calendar.get(Calendar.DST_OFFSET) != 0;
                            out.append(calendar.getTimeZone().getDisplayName(daylight, TimeZone.SHORT));
                            break;
                        }

                        case '+': {
                            formatInto(FORMAT_PLUS, calendar, tm, out);
                            break;
                        }

                        // escaped % sign
                        case '%': {
                            out.append('%');
                            break;
                        }

                        // The message carries the offending character.
                        default: {
                            throw new EvalException(Msg.format(Messages.getString("StrFTime.UnknownFormatSpecifierException"), specifier)); //$NON-NLS-1$
                        }
                    }
                } else {
                    // Relative values only have hour, minute, second and millisecond. Every other
                    // specifier is rejected here, including %%, %n and %t.
                    switch (specifier) {
                        case 'H': {
                            add2(out, tm.hour);
                            break;
                        }
                        case 'M': {
                            add2(out, tm.min);
                            break;
                        }
                        case 'S': {
                            add2(out, tm.sec);
                            break;
                        }
                        case 'f': {
                            add3(out, tm.ms);
                            break;
                        }
                        default: {
                            throw new EvalException(Msg.format(Messages.getString("StrFTime.UnknownFormatSpecifierException"), specifier)); //$NON-NLS-1$
                        }
                    }
                }
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Writes one character and is only correct for 0..9; its callers pass weekday numbers 0..7.
     */
    private static void add1(StringBuilder out, int value) {
        out.append((char) ('0' + value));
    }

    /**
     * Calendar.SUNDAY is 1, so Sunday maps to 7. The other days shift down by one: Monday (2)
     * gives 1 and Saturday (7) gives 6.
     */
    private static int dayOfWeek(int day) {
        if(day == 1)
            return 7;
        else
            return day - Calendar.MONDAY + 1;

    }
    /**
     * Always writes exactly two digits, the tens and units of value: 7 gives "07" and 2008 gives
     * "08".
     */
    private static void add2(StringBuilder out, int value) {
        out.append((char) ('0' + value / 10 % 10));
        out.append((char) ('0' + value % 10));
    }

    /**
     * Values below 10 get one leading blank (7 gives " 7"); larger values are written in full.
     */
    private static void add2Space(StringBuilder out, int value) {
        if (value / 10 == 0) {
            out.append(' ');
        }
        out.append(value);
    }

    /**
     * Always three digits: 5 gives "005" and 365 gives "365".
     */
    private static void add3(StringBuilder out, int value) {
        out.append((char) ('0' + value / 100 % 10));
        out.append((char) ('0' + value / 10 % 10));
        out.append((char) ('0' + value % 10));
    }

    /**
     * Always four digits: 999 gives "0999". Digits above the thousands are dropped.
     */
    private static void add4(StringBuilder out, int value) {
        out.append((char) ('0' + value / 1000 % 10));
        out.append((char) ('0' + value / 100 % 10));
        out.append((char) ('0' + value / 10 % 10));
        out.append((char) ('0' + value % 10));
    }

    /**
     * The offset is in milliseconds, and seconds are dropped. For example, -18000000 gives
     * "-0500", and 19800000 gives 5 hours with 1800000 left over, which is 30 minutes, so "+0530".
     * Zero gives "+0000".
     */
    private static void addTzOffset(StringBuilder out, int offset) {
        out.append(offset < 0 ? '-' : '+');
        offset = Math.abs(offset);
        int hours = offset / 3600000;
        offset %= 3600000;
        int minutes = offset / 60000;
        add2(out, hours);
        add2(out, minutes);
    }

    /**
     * Formats in the JVM default time zone.
     */
    public static String compute(String format, long t) throws EvalException {
        return compute(format, t, null);
    }

    /**
     * This method returns a String containing formatted time data
     * @param format The string indicating the type of format to use when returning the String.
     * %a	abbreviated weekday name
     * a	Mon, Tue, Wed, Thu, Fri, Sat, Sun
     * %A	full weekday name
     * a	Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
     * %b	abbreviated month name
     * b	Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
     * %B	full month name
     * a	January, February, March, April, May, June, July, August, September,
     * October, November, December
     * %c	equivalent to %a %d %b %Y %I:%M:%S %p %Z
     * a	Sat 27 Dec 2008 10:18:44 AM EST
     * %C	century number
     * a	20
     * %d	day of the month; single digits preceded by a zero
     * a	00, 01, 02, ..., 31
     * %D	equivalent to %m/%d/%y
     * a	12/27/08
     * %e	day of the month; single digits preceded by a blank
     * a	0, 1, 2, ..., 31
     * %F	equivalent to %Y-%m-%d
     * a	2008-12-27
     * %f	milliseconds; always 3 digits
     * a	000, 001, 002, ..., 999
     * %G	year as a decimal number with century
     * a	2008
     * %g	year as decimal number without century.
     * Note: ignores ISO 8601 weeks
     * a	08
     * %h	same as %b
     * b	Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
     * %H	hour (24 hour clock); single digits preceded by a zero
     * a	00, 01, 02, ..., 23
     * %I	hour (12 hour clock); single digits preceded by a zero
     * a	00, 01, 02, ..., 11
     * %j	day of the year
     * a	001, 002, 003, ..., 365
     * %k	hour (24 hour clock); single digits preceded by a blank
     * a	0, 1, 2, ..., 23
     * %l	hour (12 hour clock); single digits preceded by a blank
     * a	0, 1, 2, ..., 11
     * %m	month; single digits preceded by a zero
     * a	01, 02, 03, ..., 12
     * %M	minute; single digits preceded by a zero
     * a	00, 01, 02, ..., 59
     * %n	newline
     * a	\n
     * %p	AM/PM
     * a	AM, PM
     * %P	am/pm
     * a	am, pm
     * %r	equivalent to %I:%M:%S %p
     * a	08:14:05 PM
     * %s	seconds since the Epoch, UTC
     * a	1230443028
     * %S	seconds; single digits preceded by a zero
     * a	00, 01, 02, ..., 59
     * %t	tab
     * a	\t
     * %T	equivalent to %H:%M:%S
     * a	08:14:05
     * %u	weekday as a decimal number [1,7]
     * a	1, 2, 3, 4, 5, 6, 7
     * %U	week number of the year
     * a	00, 01, 02, ..., 53
     * %V	week number of the year
     * a	00, 01, 02, ..., 53
     * %w	weekday as a decimal number [0,6]
     * a	0, 1, 2, 3, 4, 5, 6
     * %W	week number of the year
     * a	00, 01, 02, ..., 53
     * %x	equivalent to %D
     * a	12/27/08
     * %X	equivalent to %T
     * a	08:14:47
     * %y	year without the century; single digits preceded by a zero
     * a	00, 01, 02, ..., 99
     * %Y	year with the century
     * a	2008
     * %z	numeric offset from GMT
     * a	+0000
     * %Z	timezone name
     * a	EST
     *
     * @param t The timestamp in milliseconds from which to extract the time data.
     * @param timestampID the time zone ID to use, or null for the default time zone.
     * @return the formatted string
     */
    public static String compute(String format, long t, String timestampID) throws EvalException {
        // Type 0 is formatted as a calendar instant. Any other type is formatted as a relative
        // interval, which has no time zone, so giving a zone ID for it is an error.
        StringBuilder out = new StringBuilder();
        if (TimestampOps.Timestamp_getType(t) == 0L) {
            // TimeZone.getTimeZone returns GMT for an ID it cannot parse, so an unknown zone ID
            // formats as GMT and raises no error.
            Calendar calendar =
                    timestampID == null ? Calendar.getInstance() :
                            Calendar.getInstance(TimeZone.getTimeZone(timestampID));
            calendar.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));

            formatInto(format, calendar, null, out);
        } else {
            if (timestampID != null)
                throw new EvalException("cant use timestamp with relative timestamp");
            formatInto(format, null, TM.interval(TimestampOps.Timestamp_toMsecs(t)), out);
        }

        return out.toString();
    }

    /**
     * Returns max - min + 1 names, one for each field value from min to max in order. They follow
     * the default locale at class load.
     */
    private static String[] getFormats(String pattern, int field, int min, int max) {
        DateFormat format = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String[] ret = new String[max - min + 1];
        for (int i = 0; i < ret.length; i++) {
            cal.set(field, i + min);
            ret[i] = format.format(cal.getTime());
        }
        return ret;
    }
}
