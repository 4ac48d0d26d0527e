package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The timestamp functions and operators of the expression language, as generated code calls them.
 * A timestamp is a long holding (milliseconds &lt;&lt; 1) | type, where type 0 is a point in time
 * (milliseconds since the epoch) and type 1 an interval, as {@link Timestamp#getValue()}.
 * Calendar fields are taken in the local time zone unless a time zone id is given.
 */
public final class TimestampOps {

    /** Argument types of from_gmtime and from_localtime: year, month, day, hour, minute, second. */
    public static final CType[] FROMTIME_ARGS = {
        CType.INT, CType.INT, CType.INT, CType.INT, CType.INT, CType.DOUBLE };

    /**
     * What a timestamp variable holds while its value is null: {@link Tuple#NULL_TIMESTAMP}
     * (Long.MIN_VALUE + 1), the value Tuple.getTimestampAsLong gives for a null field and the
     * generated data classes start with (0 is the epoch, a real value).
     */
    public static final CG.Expr NULL_TIMESTAMP_EXPR = CG.literal(Tuple.NULL_TIMESTAMP);

    private static final long ABSOLUTE = Timestamp.TIMESTAMP;
    private static final long INTERVAL = Timestamp.INTERVAL;
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private TimestampOps() {
    }

    // ---- representation ----

    public static long Timestamp_msecs(long type, long msecs) {
        return (msecs << 1) | type;
    }

    public static long Timestamp_msecs_absolute(long msecs) {
        return Timestamp_msecs(ABSOLUTE, msecs);
    }

    private static long interval(long msecs) {
        return Timestamp_msecs(INTERVAL, msecs);
    }

    public static long Timestamp_toMsecs(long t) {
        return t >> 1;
    }

    public static long Timestamp_getType(long t) {
        return t & 1;
    }

    public static Timestamp Timestamp_create(long t) {
        return Timestamp.setValue(t);
    }

    /** A JDBC date or time value as a timestamp. */
    public static long Timestamp(Date date) {
        return Timestamp_msecs_absolute(date.getTime());
    }

    public static boolean isInterval(long t) {
        return Timestamp_getType(t) == INTERVAL;
    }

    /** Timestamps are never NaN. */
    public static boolean isNaN(long t) {
        return false;
    }

    public static boolean isNotNaN(long t) {
        return true;
    }

    // ---- now ----

    public static long Timestamp_now_system() {
        return Timestamp_msecs_absolute(System.currentTimeMillis());
    }

    private static volatile long threadNow = System.currentTimeMillis();
    private static Thread clock;

    /**
     * The time of a clock thread that ticks every millisecond: cheaper than the system clock, at
     * most a millisecond behind it.
     */
    public static long Timestamp_now_thread() {
        synchronized (TimestampOps.class) {
            if (clock == null) {
                clock = new Thread("Timestamp clock") {
                    @Override
                    public void run() {
                        while (true) {
                            threadNow = System.currentTimeMillis();
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                };
                clock.setDaemon(true);
                clock.start();
                threadNow = System.currentTimeMillis();
            }
        }
        return Timestamp_msecs_absolute(threadNow);
    }

    public static long Timestamp_now_default() {
        return Timestamp_now_system();
    }

    public static long nanotime() {
        return System.nanoTime();
    }

    // ---- construction ----

    /** Parses a timestamp in the form yyyy-MM-dd[ HH:mm[:ss[.SSS]]][zone]. */
    public static long parse(String s) throws EvalException {
        try {
            return Timestamp.fromString(s).getValue();
        } catch (StreamBaseException e) {
            throw new EvalException(Msg.format("Invalid timestamp \"{0}\": {1}", s, e.getMessage()), e);
        }
    }

    private static long fromFields(TimeZone zone, int year, int month, int day, int hour, int minute, double second) {
        GregorianCalendar c = new GregorianCalendar(zone);
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return Timestamp_msecs_absolute(c.getTimeInMillis() + Math.round(second * SECOND));
    }

    /** A date; in UTC if gmt, else in the local time zone. */
    public static long timestamp(boolean gmt, int year, int month, int day) {
        return timestamp(gmt, year, month, day, 0, 0, 0.0);
    }

    public static long timestamp(boolean gmt, int year, int month, int day, int hour, int minute, double second) {
        return fromFields(gmt ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault(), year, month, day, hour, minute, second);
    }

    public static long fromGMTime(int year, int month, int day, int hour, int minute, double second) {
        return timestamp(true, year, month, day, hour, minute, second);
    }

    public static long fromLocalTime(int year, int month, int day, int hour, int minute, double second) {
        return timestamp(false, year, month, day, hour, minute, second);
    }

    /** Seconds since the epoch. */
    public static long fromUnixtime(double seconds) {
        return Timestamp_msecs_absolute(Math.round(seconds * SECOND));
    }

    // ---- intervals ----

    public static long milliseconds(int n) { return interval(n); }
    public static long milliseconds(long n) { return interval(n); }
    public static long milliseconds(double n) { return interval(Math.round(n)); }
    public static long seconds(int n) { return interval(n * SECOND); }
    public static long seconds(double n) { return interval(Math.round(n * SECOND)); }
    public static long minutes(int n) { return interval(n * MINUTE); }
    public static long minutes(double n) { return interval(Math.round(n * MINUTE)); }
    public static long hours(int n) { return interval(n * HOUR); }
    public static long hours(double n) { return interval(Math.round(n * HOUR)); }
    public static long days(int n) { return interval(n * DAY); }
    public static long days(double n) { return interval(Math.round(n * DAY)); }
    public static long weeks(int n) { return interval(n * WEEK); }
    public static long weeks(double n) { return interval(Math.round(n * WEEK)); }

    /** Seconds of the timestamp: since the epoch, or the interval's length. */
    public static double toSeconds(long t) {
        return Timestamp_toMsecs(t) / (double) SECOND;
    }

    /**
     * Parses an interval: "HH:MM:SS[.fff]", or amounts with units, as in "1 day 2 hours 30.5
     * seconds" (week, day, hour, minute, second, millisecond, singular or plural).
     */
    public static long interval(String s) throws EvalException {
        String text = s.trim();
        if (text.matches("-?\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
            boolean negative = text.startsWith("-");
            String[] p = (negative ? text.substring(1) : text).split(":");
            double ms = Long.parseLong(p[0]) * HOUR + Long.parseLong(p[1]) * MINUTE + Double.parseDouble(p[2]) * SECOND;
            return interval(Math.round(negative ? -ms : ms));
        }
        String[] words = text.split("\\s+");
        if (words.length == 0 || words.length % 2 != 0) {
            throw new EvalException(Msg.format("Invalid interval \"{0}\"", s));
        }
        double ms = 0;
        for (int i = 0; i < words.length; i += 2) {
            double amount;
            try {
                amount = Double.parseDouble(words[i]);
            } catch (NumberFormatException e) {
                throw new EvalException(Msg.format("Invalid interval \"{0}\": {1} is not a number", s, words[i]));
            }
            ms += amount * unit(s, words[i + 1].toLowerCase());
        }
        return interval(Math.round(ms));
    }

    private static long unit(String s, String u) throws EvalException {
        String singular = u.endsWith("s") && u.length() > 2 ? u.substring(0, u.length() - 1) : u;
        switch (singular) {
        case "week": return WEEK;
        case "day": return DAY;
        case "hour": return HOUR;
        case "minute": case "min": return MINUTE;
        case "second": case "sec": return SECOND;
        case "millisecond": case "msec": case "ms": return 1;
        default:
            throw new EvalException(Msg.format("Invalid interval \"{0}\": unknown unit {1}", s, u));
        }
    }

    /** Parses an interval with a strptime format of %H, %M, %S and %f fields. */
    public static long strpinterval(String value, String format) throws EvalException {
        TM tm = new TM();
        new TM.Parser().parse(value, format, tm);
        return interval(tm.hour * HOUR + tm.min * MINUTE + tm.sec * SECOND + tm.ms);
    }

    // ---- arithmetic ----

    /** Sum: two intervals give an interval, a time plus an interval a time. */
    public static long plus(long a, long b) {
        long type = isInterval(a) && isInterval(b) ? INTERVAL : ABSOLUTE;
        return Timestamp_msecs(type, Timestamp_toMsecs(a) + Timestamp_toMsecs(b));
    }

    /** Difference: two times or two intervals give an interval, a time minus an interval a time. */
    public static long minus(long a, long b) {
        long type = Timestamp_getType(a) == Timestamp_getType(b) ? INTERVAL : ABSOLUTE;
        return Timestamp_msecs(type, Timestamp_toMsecs(a) - Timestamp_toMsecs(b));
    }

    private static long scale(long t, double factor) {
        return Timestamp_msecs(Timestamp_getType(t), Math.round(Timestamp_toMsecs(t) * factor));
    }

    public static long times(long t, int n) { return scale(t, n); }
    /** The timestamp is the first operand. */
    public static long times(long t, long n) { return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) * n); }
    public static long times(long t, double n) { return scale(t, n); }
    public static long times(int n, long t) { return scale(t, n); }
    public static long times(double n, long t) { return scale(t, n); }

    public static long div(long t, int n) throws EvalException {
        if (n == 0) {
            throw new EvalException("Timestamp division by zero");
        }
        return Timestamp_msecs(Timestamp_getType(t), Timestamp_toMsecs(t) / n);
    }

    public static long div(long t, double n) {
        return scale(t, 1.0 / n);
    }

    /** The ratio of two timestamps. */
    public static double div(long a, long b) {
        return Timestamp_toMsecs(a) / (double) Timestamp_toMsecs(b);
    }

    public static long mod(long a, long b) throws EvalException {
        long d = Timestamp_toMsecs(b);
        if (d == 0) {
            throw new EvalException("Timestamp modulo by zero");
        }
        return interval(Timestamp_toMsecs(a) % d);
    }

    public static long negate(long t) {
        return Timestamp_msecs(Timestamp_getType(t), -Timestamp_toMsecs(t));
    }

    // ---- calendar fields ----

    private static Calendar calendar(long t, String zoneId) throws EvalException {
        if (isInterval(t)) {
            throw new EvalException("Calendar fields are not defined for an interval");
        }
        Calendar c = zoneId == null ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        c.setTimeInMillis(Timestamp_toMsecs(t));
        return c;
    }

    public static double getSecond(long t) throws EvalException { return getSecond(t, null); }
    public static double getSecond(long t, String zone) throws EvalException {
        Calendar c = calendar(t, zone);
        return c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / (double) SECOND;
    }

    public static double getMilliSecond(long t) throws EvalException { return getMilliSecond(t, null); }
    public static double getMilliSecond(long t, String zone) throws EvalException {
        return calendar(t, zone).get(Calendar.MILLISECOND);
    }

    public static int getMinute(long t) throws EvalException { return getMinute(t, null); }
    public static int getMinute(long t, String zone) throws EvalException { return calendar(t, zone).get(Calendar.MINUTE); }

    public static int getHour(long t) throws EvalException { return getHour(t, null); }
    public static int getHour(long t, String zone) throws EvalException { return calendar(t, zone).get(Calendar.HOUR_OF_DAY); }

    /** 0 for Sunday to 6 for Saturday. */
    public static int getDayOfWeek(long t) throws EvalException { return getDayOfWeek(t, null); }
    public static int getDayOfWeek(long t, String zone) throws EvalException {
        return calendar(t, zone).get(Calendar.DAY_OF_WEEK) - 1;
    }
    public static int getDayOfWeek(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** 1 for January to 12 for December. */
    public static int getMonth(long t) throws EvalException { return getMonth(t, null); }
    public static int getMonth(long t, String zone) throws EvalException { return calendar(t, zone).get(Calendar.MONTH) + 1; }

    public static int getDayOfMonth(long t) throws EvalException { return getDayOfMonth(t, null); }
    public static int getDayOfMonth(long t, String zone) throws EvalException {
        return calendar(t, zone).get(Calendar.DAY_OF_MONTH);
    }

    /** 1 to 4; quarters start with January unless the year starts with another month. */
    public static int getQuarter(long t) throws EvalException { return getQuarter(t, null, 1); }
    public static int getQuarter(long t, int firstMonth) throws EvalException { return getQuarter(t, null, firstMonth); }
    public static int getQuarter(long t, String zone) throws EvalException { return getQuarter(t, zone, 1); }
    public static int getQuarter(long t, String zone, int firstMonth) throws EvalException {
        if (firstMonth < 1 || firstMonth > 12) {
            throw new EvalException(Msg.format("Invalid first month of the year {0}", firstMonth));
        }
        int month = getMonth(t, zone);
        return ((month - firstMonth + 12) % 12) / 3 + 1;
    }

    public static int getYear(long t) throws EvalException { return getYear(t, null); }
    public static int getYear(long t, String zone) throws EvalException { return calendar(t, zone).get(Calendar.YEAR); }

    /** 1 for January 1st. */
    public static int getDayOfYear(long t) throws EvalException { return getDayOfYear(t, null); }
    public static int getDayOfYear(long t, String zone) throws EvalException {
        return calendar(t, zone).get(Calendar.DAY_OF_YEAR);
    }
    public static int getDayOfYear(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).get(Calendar.DAY_OF_YEAR);
    }
    /** Today's day of the year. */
    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    private static long set(long t, int field, int value) throws EvalException {
        Calendar c = calendar(t, null);
        c.set(field, value);
        return Timestamp_msecs_absolute(c.getTimeInMillis());
    }

    public static long setSecond(long t, double second) throws EvalException {
        Calendar c = calendar(t, null);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return Timestamp_msecs_absolute(c.getTimeInMillis() + Math.round(second * SECOND));
    }

    public static long setMinute(long t, int minute) throws EvalException { return set(t, Calendar.MINUTE, minute); }
    public static long setHour(long t, int hour) throws EvalException { return set(t, Calendar.HOUR_OF_DAY, hour); }
    /** 0 for Sunday to 6 for Saturday, within the same week. */
    public static long setDayOfWeek(long t, int day) throws EvalException { return set(t, Calendar.DAY_OF_WEEK, day + 1); }
    public static long setMonth(long t, int month) throws EvalException { return set(t, Calendar.MONTH, month - 1); }
    public static long setDayOfMonth(long t, int day) throws EvalException { return set(t, Calendar.DAY_OF_MONTH, day); }
    public static long setYear(long t, int year) throws EvalException { return set(t, Calendar.YEAR, year); }

    private static long midnight(long msecs, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(msecs);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The start of today, local time. */
    public static long today() {
        return Timestamp_msecs_absolute(midnight(System.currentTimeMillis(), TimeZone.getDefault()));
    }

    /** The start of today, UTC. */
    public static long todayUTC() {
        return Timestamp_msecs_absolute(midnight(System.currentTimeMillis(), TimeZone.getTimeZone("UTC")));
    }

    /** The local time zone's offset from UTC now, as an interval. */
    public static long timezoneOffset() {
        return interval(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    /** The local time zone's offset from UTC at the given time. */
    public static long timezoneOffset(long t) {
        return interval(TimeZone.getDefault().getOffset(Timestamp_toMsecs(t)));
    }

    /** The start of the timestamp's day, local time. */
    public static long date(long t) throws EvalException {
        calendar(t, null);
        return Timestamp_msecs_absolute(midnight(Timestamp_toMsecs(t), TimeZone.getDefault()));
    }

    /** The time since the start of the timestamp's day, as an interval. */
    public static long time(long t) throws EvalException {
        calendar(t, null);
        long ms = Timestamp_toMsecs(t);
        return interval(ms - midnight(ms, TimeZone.getDefault()));
    }

    /** Sleeps for the interval, and returns it. */
    public static long sleep(long t) throws EvalException {
        try {
            Thread.sleep(Math.max(0, Timestamp_toMsecs(t)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EvalException("sleep interrupted", e);
        }
        return t;
    }
}
