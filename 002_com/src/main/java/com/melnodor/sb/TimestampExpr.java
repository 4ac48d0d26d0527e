package com.melnodor.sb;

import com.melnodor.sb.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimestampExpr
{

    private static final int THOUSAND = 1000;
    // one less than the digit count of Long.MAX_VALUE / 1000
    private static String MAX_INTERVAL_SECONDS_LEN = new StringBuilder()
            .append("9223372036854775".length() - 1)
            .toString();
    /**
     * Capture group numbers in _timestamp_expr, counting every opening parenthesis. Groups 1, 5,
     * 8, 10, 12, 15 and 19 are the wrappers around the absolute form, the time, seconds, fractions
     * and offset.
     */
    private static final int YEAR = 2;
    private static final int MONTH = 3;
    private static final int DAY = 4;
    private static final int HOUR = 6;
    private static final int MINUTE = 7;
    private static final int SECOND = 9;
    private static final int SECOND_FRACTION = 11;
    private static final int OFFSET_SIGN = 13;
    private static final int OFFSET_HOUR = 14;
    private static final int OFFSET_MINUTE = 16;
    private static final int INTERVAL_SIGN = 17;
    private static final int INTERVAL_SECOND = 18;
    private static final int INTERVAL_SECOND_FRACTION = 20;

    /**
     * Regular expression to parse the various timestamp formats.
     * Some examples:
     * "2011-01-01",
     * "1999-08-01 17:00:00.001231-08:00",
     * "23",
     * -5.
     * "1332",
     * "-1332.0"
     */

    private static final String _timestamp_expr = new StringBuilder()
               //absolute date or time
            .append("(")
            .append("\\s*")
               //date
            .append("([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})")
            //time
            .append("(")
            .append("\\s+")
            .append("([0-9]{1,2}):([0-9]{2})")
            //second
            .append("(:([0-9]{2}))?")
            //second fraction
            .append("(\\.([0-9]{1,6}))?")
            //time zone offset
            .append("(([+-])([0-9]{1,2})(:?([0-9]{2}))?)?")
            .append(")?")
            .append("\\s*")
            .append(")")
            //relative timestamp
            .append("|")
            .append("([+-]?)")
            .append("([0-9]{0,")
            .append(MAX_INTERVAL_SECONDS_LEN)
            .append("})")
            .append("(\\.([0-9]{0,19}))?")
            .toString();

    /**
     * Interval seconds are limited to 15 digits, so at most 999999999999999 s, or about 1e18 ms.
     * That value and its doubled packed form both stay within a long.
     */
    private static final Pattern _pattern = Pattern.compile(_timestamp_expr);

    /**
     * Build a timestamp from a string representation. <br/>
     * (The regular expression above takes care of each of these scenarios) <br/>
     * If the string starts with a date, then this is an absolute date/ time value. <br/>
     * 1999-08-01 17:00:00.001231-08:00 <br/>
     * 1920-01-01 08:30:15 <br/>
     * 1920-01-30 <br/>
     * otherwise it is a relative value expressed in seconds <br/>
     * .23 <br/>
     * -5. <br/>
     * .1332 <br/>
     * -1332.0 <br/>
     *
     * @param strTimestamp Incoming string to parse
     * @return Timestamp object
     * @throws StreamBaseException if we had trouble with the conversion
     */
    static Timestamp fromString(String strTimestamp)
            throws StreamBaseException
    {
        try {
            Matcher mTimestamp = _pattern.matcher(strTimestamp);
            // matches() requires the whole string to fit one alternative. The absolute form allows
            // surrounding whitespace; the interval form does not.
            if (mTimestamp.matches()) {
                //2011-01-03 23:59:59.02342-07:00
                int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0, milliseconds = 0;
                int offsetHour = 0,
                 offsetMinute = 0;
                if (mTimestamp.group(YEAR) != null) {
                    year = Integer.parseInt(mTimestamp.group(YEAR));
                    //January is indicated as zero
                    month = Integer.parseInt(mTimestamp.group(MONTH)) - 1;
                    day = Integer.parseInt(mTimestamp.group(DAY));
                    if (mTimestamp.group(HOUR) != null) {
                        hour = Integer.parseInt(mTimestamp.group(HOUR));
                        minute = Integer.parseInt(mTimestamp.group(MINUTE));
                        if (mTimestamp.group(SECOND) != null) {
                            second = Integer.parseInt(mTimestamp.group(SECOND));
                            if (mTimestamp.group(SECOND_FRACTION) != null) {
                                String secondFractionString = mTimestamp.group(SECOND_FRACTION);
                                //extend if not long enough
                                secondFractionString += "000000";
                                //truncate to six digits
                                secondFractionString = secondFractionString.substring(0, 6);
                                // The fraction is padded and cut to six digits, then rounded to
                                // milliseconds. ".001231" gives 1231 microseconds, so 1 ms, and
                                // ".0005" gives 500 microseconds, which rounds up to 1 ms.
                                int microseconds = Integer.parseInt(secondFractionString);
                                milliseconds = microseconds / THOUSAND;
                                microseconds = microseconds % THOUSAND;
                                if (microseconds >= 500) {
                                    milliseconds++;
                                }
                            }
                        }
                        // The offset groups sit inside the time group, so a date without a time
                        // never carries an offset.
                        if (mTimestamp.group(OFFSET_HOUR) != null) {
                            offsetHour = Integer.parseInt(mTimestamp.group(OFFSET_HOUR));
                        }
                        if (mTimestamp.group(OFFSET_MINUTE) != null) {
                            offsetMinute = Integer.parseInt(mTimestamp.group(OFFSET_MINUTE));
                        }
                        String sign = mTimestamp.group(OFFSET_SIGN);
                        if (sign != null && sign.equals("-")) {
                            // Converts local time to GMT by undoing the offset. 17:00-08:00
                            // becomes hour 25, which the lenient Calendar rolls into 01:00 of the
                            // next day.
                            hour += offsetHour;
                            minute += offsetMinute;
                        }
                        else {
                            hour -= offsetHour;
                            minute -= offsetMinute;
                        }
                    }
                    // A non-null sign tells toTimestamp the fields are already in GMT; without one
                    // they are read in the default time zone.
                    return toTimestamp(mTimestamp.group(OFFSET_SIGN), year, month, day, hour, minute, second, milliseconds);
                }

                // Reached only when the date alternative did not match, so this group holds "" or
                // a sign and is never null.
                boolean isNegative = mTimestamp.group(INTERVAL_SIGN).equals("-");
                String intervalSecondsString = mTimestamp.group(INTERVAL_SECOND);
                String fractionDigits = mTimestamp.group(INTERVAL_SECOND_FRACTION);
                long intervalSeconds = intervalSecondsString.isEmpty() && fractionDigits != null && !fractionDigits.isEmpty()
                        ? 0L : Long.parseLong(intervalSecondsString);
                String secondFractionString = mTimestamp.group(INTERVAL_SECOND_FRACTION);
                if (secondFractionString == null) {
                    secondFractionString = ""; //no fraction at all
                }
                //extend if not long enough
                secondFractionString += "000000";
                //truncate to six digits
                secondFractionString = secondFractionString.substring(0, 6);

                // Same six-digit rounding as the absolute form. A missing fraction becomes
                // "000000", which is 0 ms.
                long microseconds = Long.parseLong(secondFractionString);
                long intervalMilliseconds = microseconds / THOUSAND;
                microseconds = microseconds % THOUSAND;
                if (microseconds >= 500L) {
                    intervalMilliseconds++;
                }
                intervalMilliseconds += intervalSeconds * THOUSAND;

                // The sign applies to the combined value, so "-1.5" gives -1500 ms rather than
                // -500.
                return Timestamp.msecs(Timestamp.INTERVAL, intervalMilliseconds * (isNegative ? -1 : 1));
            }
        }
        catch (NumberFormatException e) {// fall through to the exception below
        }
        // A string that does not match and any NumberFormatException from the parses above both
        // end here.
        throw new StreamBaseException("Unable to parse timestamp string: " + Util.quote(strTimestamp));
    }

    /**
     * Build a timestamp object out of the passed date/time arguments
     * @param offset_sign Sign for the ISO offset
     * @param year Year value
     * @param month Month value
     * @param day Day value
     * @param hour Hour value
     * @param minute Minute value
     * @param second Second value
     * @param secondFraction Second fraction value
     * @return Timestamp object
     */
    static Timestamp toTimestamp(String offset_sign,
                                 int year, int month, int day, int hour, int minute, int second, int secondFraction)
    {
        TimeZone tz = (offset_sign == null ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
        Calendar myCalendar = new GregorianCalendar(tz, Locale.getDefault());
        // The calendar starts at the current time and set(year, ..., second) leaves MILLISECOND
        // alone, so it must be set explicitly.
        myCalendar.set(Calendar.MILLISECOND, secondFraction);
        myCalendar.set(year, month, day, hour, minute, second);
        long milliSecond = myCalendar.getTimeInMillis();
        return Timestamp.msecs(Timestamp.TIMESTAMP, milliSecond);
    }
}
