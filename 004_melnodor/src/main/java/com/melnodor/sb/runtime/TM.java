/*
 * Turns date and time text into numeric fields and those fields into an instant. TM holds year,
 * 1-based month, day, hour, minute, second, millisecond and zone, starting at 1970-01-01
 * 00:00:00.000 local time; getTimeInMillis resolves them in zone. Parser walks a strptime-style
 * format and the input together, with one cursor shared by its helpers: each reader advances pos,
 * and error() reports where matching stopped. 12-hour and day-of-year fields are only recorded
 * during the walk and applied once it ends, so their specifiers may come in any order.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A broken-down time, like C's struct tm: year, month (1-12), day of month, hour, minute, second
 * and millisecond, in a time zone. An interval uses only the hour to millisecond fields.
 */
public class TM {
    public int year = 1970;
    public int mon = 1;
    public int mday = 1;
    public int hour;
    public int min;
    public int sec;
    public int ms;
    public TimeZone zone = TimeZone.getDefault();

    /** An interval broken into hours (possibly more than 24), minutes, seconds and milliseconds. */
    public static TM interval(long msecs) {
        TM tm = new TM();
        // The sign is dropped, so negative and positive counts give the same fields. Example:
        // 3723004 gives ms 4, then v 3723 gives sec 3, then v 62 gives min 2 and hour 1.
        long v = Math.abs(msecs);
        tm.ms = (int) (v % 1000);
        v /= 1000;
        tm.sec = (int) (v % 60);
        v /= 60;
        tm.min = (int) (v % 60);
        tm.hour = (int) (v / 60);
        return tm;
    }

    /** The time the fields give, as milliseconds since the epoch. */
    public long getTimeInMillis() {
        GregorianCalendar c = new GregorianCalendar(zone);
        // The calendar starts at the current time; clearing it makes the result depend only on the
        // fields set below.
        c.clear();
        // Calendar months count from 0, TM months from 1.
        c.set(year, mon - 1, mday, hour, min, sec);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    /**
     * Restores the same values as the field initializers, so parsing into a reused TM matches
     * parsing into a new one.
     */
    private void reset() {
        year = 1970;
        mon = 1;
        mday = 1;
        hour = min = sec = ms = 0;
        zone = TimeZone.getDefault();
    }

    /**
     * Reads a time by a strptime format: %Y %y %m %d %e %H %I %p %M %S %f %j %b %B %h %a %A %Z %z
     * %%, with any other character matched as it is and white space matching any white space.
     */
    public static class Parser {
        private static final DateFormatSymbols SYMBOLS = DateFormatSymbols.getInstance(Locale.US);

        private String data;
        private int pos;

        /**
         * Fills tm from data; fields the format does not name keep their start values
         * (1970-01-01 00:00:00.000, local time).
         */
        public void parse(String data, String format, TM tm) throws EvalException {
            // The input and cursor are instance state shared with the helpers and reset by each
            // call.
            this.data = data;
            this.pos = 0;
            tm.reset();
            boolean pm = false;
            boolean twelveHour = false;
            int dayOfYear = -1;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                // A run of white space in the format matches zero or more white-space characters
                // in the input.
                if (Character.isWhitespace(c)) {
                    skipSpace();
                    continue;
                }
                if (c != '%') {
                    expect(c);
                    continue;
                }
                // A '%' that ends the format has no specifier.
                if (++i >= format.length()) {
                    throw error("incomplete format specifier at end of format " + format);
                }
                char spec = format.charAt(i);
                switch (spec) {
                case 'Y': tm.year = number(4); break;
                case 'y': {
                    int y = number(2);
                    // Two-digit years pivot at 69: 68 gives 2068, 69 gives 1969.
                    tm.year = y < 69 ? 2000 + y : 1900 + y;
                    break;
                }
                case 'm': tm.mon = number(2); break;
                // Leading spaces are allowed, so " 5" reads as day 5.
                case 'd': case 'e': skipSpace(); tm.mday = number(2); break;
                case 'H': tm.hour = number(2); break;
                // The hour is kept as read; %p may come before or after it, so the 12-hour
                // conversion waits until the loop ends.
                case 'I': tm.hour = number(2); twelveHour = true; break;
                case 'p': {
                    String ampm = word();
                    if (ampm.equalsIgnoreCase("pm")) {
                        pm = true;
                    } else if (!ampm.equalsIgnoreCase("am")) {
                        throw error("AM or PM expected");
                    }
                    twelveHour = true;
                    break;
                }
                case 'M': tm.min = number(2); break;
                case 'S': tm.sec = number(2); break;
                case 'f': {
                    int start = pos;
                    int v = number(3);
                    int digits = pos - start;
                    // Digits are read as a fraction of a second: "5" gives 500, "05" gives 50,
                    // "123" gives 123.
                    tm.ms = digits == 1 ? v * 100 : digits == 2 ? v * 10 : v;
                    break;
                }
                // Applied after the loop, because the year may be parsed later in the format.
                case 'j': dayOfYear = number(3); break;
                case 'b': case 'B': case 'h': tm.mon = name(SYMBOLS.getMonths(), SYMBOLS.getShortMonths()) + 1; break;
                // The weekday name is matched and consumed but not stored.
                case 'a': case 'A': name(SYMBOLS.getWeekdays(), SYMBOLS.getShortWeekdays()); break;
                case 'Z': {
                    String zoneName = word();
                    tm.zone = TimeZone.getTimeZone(zoneName);
                    // getTimeZone yields GMT for an ID it does not know, so a GMT result from any
                    // name other than GMT, UT, UTC or Z means the name was not recognized.
                    if (tm.zone.getID().equals("GMT") && !zoneName.matches("(?i)GMT|UTC?|Z")) {
                        throw error("unknown time zone " + zoneName);
                    }
                    break;
                }
                case 'z': tm.zone = offsetZone(); break;
                case '%': expect('%'); break;
                default:
                    throw error("unknown format specifier %" + spec);
                }
            }
            if (twelveHour) {
                // 12 AM gives 0, 12 PM gives 12, 3 PM gives 15.
                tm.hour = tm.hour % 12 + (pm ? 12 : 0);
            }
            // -1 marks %j as absent; 0 is also ignored. Example: year 2024, day 60 gives February
            // 29.
            if (dayOfYear > 0) {
                GregorianCalendar c = new GregorianCalendar(tm.year, 0, 1);
                c.set(Calendar.DAY_OF_YEAR, dayOfYear);
                tm.mon = c.get(Calendar.MONTH) + 1;
                tm.mday = c.get(Calendar.DAY_OF_MONTH);
            }
        }

        private EvalException error(String what) {
            return new EvalException(Msg.format("Cannot parse time \"{0}\" at position {1}: {2}", data, pos, what));
        }

        private void skipSpace() {
            while (pos < data.length() && Character.isWhitespace(data.charAt(pos))) {
                pos++;
            }
        }

        private void expect(char c) throws EvalException {
            if (pos >= data.length() || data.charAt(pos) != c) {
                throw error("\"" + c + "\" expected");
            }
            pos++;
        }

        /**
         * Reads an optional '-' and then at most maxDigits digits, stopping at the first
         * non-digit: number(2) on "123" returns 12 and leaves pos at '3'.
         */
        private int number(int maxDigits) throws EvalException {
            int start = pos;
            boolean negative = pos < data.length() && data.charAt(pos) == '-';
            if (negative) {
                pos++;
            }
            int v = 0;
            while (pos < data.length() && pos - start < maxDigits + (negative ? 1 : 0) && Character.isDigit(data.charAt(pos))) {
                v = v * 10 + (data.charAt(pos++) - '0');
            }
            // Fails when no digit follows, including a lone '-'.
            if (pos == start + (negative ? 1 : 0)) {
                throw error("number expected");
            }
            return negative ? -v : v;
        }

        private String word() throws EvalException {
            int start = pos;
            // Besides letters and digits it takes / _ + - :, so IDs such as America/New_York or
            // GMT+05:00 are read whole.
            while (pos < data.length() && (Character.isLetterOrDigit(data.charAt(pos)) || "/_+-:".indexOf(data.charAt(pos)) >= 0)) {
                pos++;
            }
            if (pos == start) {
                throw error("word expected");
            }
            return data.substring(start, pos);
        }

        /** Matches one of the full or short names; returns its index. */
        private int name(String[] full, String[] shortNames) throws EvalException {
            // Full names are tried before short ones, so "March" is not taken as "Mar" with "ch"
            // left over. The index is the array position: months count from 0, hence the +1 for
            // %b.
            for (String[] names : new String[][] { full, shortNames }) {
                for (int i = 0; i < names.length; i++) {
                    String n = names[i];
                    // Empty entries are skipped because an empty name would match anywhere;
                    // matching ignores case and needs only a prefix of the remaining input.
                    if (!n.isEmpty() && data.regionMatches(true, pos, n, 0, n.length())) {
                        pos += n.length();
                        return i;
                    }
                }
            }
            throw error("name expected");
        }

        private TimeZone offsetZone() throws EvalException {
            if (pos >= data.length() || (data.charAt(pos) != '+' && data.charAt(pos) != '-')) {
                throw error("time zone offset expected");
            }
            char sign = data.charAt(pos++);
            int hh = number(2);
            // The colon is optional: "+0530" and "+05:30" both give GMT+05:30.
            if (pos < data.length() && data.charAt(pos) == ':') {
                pos++;
            }
            int mm = number(2);
            return TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", sign, hh, mm));
        }
    }
}
