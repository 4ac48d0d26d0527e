package com.melnodor.sb;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timestamps are internally represented in millisecond units.
 * However, they can have different interpretations, for
 * example: absolute date/time (the default) or a time interval.
 *
 * Note that the time interval interpretation of timestamps is a
 * simple one, where the time interval is just the number of milliseconds
 * represented by the timestamp.
 */
public class Timestamp implements Comparable<Timestamp>, Serializable
{
    /**
     * Type to indicate that a Timestamp object is a timestamp
     */
    public static final long TIMESTAMP = 0;

    /**
     * Type to indicate that a Timestamp object is an interval
     */
    public static final long INTERVAL = 1;

    /**
     * Date format for ISO timestamps
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * ThreadLocal holder for date formater objects
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    // SimpleDateFormat keeps mutable state, so each thread gets its own instance
                    // instead of sharing one.
                    return new SimpleDateFormat(DATE_FORMAT);
                }
            };

    /**
     * Per-thread cache for toString results.
     */
    private static final ThreadLocal<ToStringCache> TOSTRING_CACHE = new ThreadLocal<ToStringCache>(){

            @Override
        protected ToStringCache initialValue()
        {
            // Each thread owns its cache, so ToStringCache is never touched by two threads.
            return new ToStringCache();
        }

    };

    /**
     * Date format for ISO timestamps without a timezone element
     */
    public static final String DATE_FORMAT_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Threadlocal holder for date formateter objects witn no timezone
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_NO_TIMEZONE =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_NO_TIMEZONE);
                }
            };

    /** Cache for the no timezone formater */
    private static final ThreadLocal<ToStringCache> TOSTRING_CACHE_NO_TIMEZONE =
            new ThreadLocal<ToStringCache>() {

                @Override
                protected ToStringCache initialValue() {
                    return new ToStringCache();
                }

            };

    /**
     * Conversion constant
     */
    private static final long THOUSAND = 1000L;

    /**
     * Our "big long" containing milliseconds plus "type" information
     * packed in (for info about our type codes, see TIMESTAMP and INTERVAL).
     */
    private long _ms;    // stored internally in (ms << 1) | type format

    /**
     * Constructor for timestamps
     *
     * @param date date to convert
     */
    public Timestamp(Date date)
    {
        this(TIMESTAMP, date.getTime());
    }

    // For msecs() and secs()
    private Timestamp(long type, long ms)
    {
        // The type goes in the low bit, so type must be TIMESTAMP or INTERVAL and ms must fit in
        // 63 bits. For example, 1500 ms as INTERVAL packs to 3001, and -1500 packs to -2999, which
        // the arithmetic shift in toMsecs returns to -1500.
        _ms = (ms << 1) | type;
    }

    /**
     * Builds a timestamp from a long value of milliseconds
     *
     * @param type Type of conversion - TIMESTAMP or INTERVAL
     * @param ms Number of milliseconds
     * @return Timestamp object
     */
    public static Timestamp msecs(long type, long ms)
    {
        return new Timestamp(type, ms);
    }

    /**
     * Builds a timestamp from a double value of milliseconds
     *
     * @param type Type of conversion - TIMESTAMP or INTERVAL
     * @param ms Number of milliseconds
     * @return Timestamp object
     */
    public static Timestamp msecs(long type, double ms)
    {
        // Rounds to whole milliseconds with halves going up, so 2.5 becomes 3.
        return new Timestamp(type, Math.round(ms));
    }

    /**
     * Builds a timestamp from a long value of seconds
     *
     * @param type Type of conversion - TIMESTAMP or INTERVAL
     * @param secs Number of seconds
     * @return Timestamp object
     */
    public static Timestamp secs(long type, long secs)
    {
        return new Timestamp(type, secs * THOUSAND);
    }

    /**
     * Builds a timestamp from a double value of seconds
     *
     * @param type Type of conversion - TIMESTAMP or INTERVAL
     * @param secs Number of seconds
     * @return Timestamp object
     */
    public static Timestamp secs(long type, double secs)
    {
        // Scaled before rounding, so fractional seconds keep millisecond precision: 0.25 becomes
        // 250 ms.
        return new Timestamp(type, Math.round(secs * THOUSAND));
    }

    /**
     * @return a timestamp representing the current moment in time
     */
    public static Timestamp now()
    {
        return new Timestamp(TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Build a timestamp object from a string representation
     *
     * @param dateString String with incoming timestamp data
     * @return Timestamp object
     * @throws StreamBaseException if we had trouble with the conversion
     */
    public static Timestamp fromString(String dateString) throws StreamBaseException
    {
        return TimestampExpr.fromString(dateString);
    }

    /**
     * Compare two time stamps - overrides "equals()" from the parent class
     *
     * @return true if the two timestamps are equal
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        else if (other instanceof Timestamp) {
            // The type bit is ignored. A TIMESTAMP and an INTERVAL with the same milliseconds are
            // equal, and hashCode and compareTo agree with that.
            Timestamp otherTimestamp = (Timestamp) other;
            if (toMsecs() == otherTimestamp.toMsecs()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Calculates a hash value - overrides "hashCode()" from the parent class
     *
     * @return hash value
     */
    @Override
    public int hashCode()
    {
        long ms = toMsecs();
        // Folds the two 32-bit halves of the millisecond value together, as Long.hashCode does.
        return (int)(ms ^ (ms >>> 32));
    }

    /**
     * Get the timestamp type
     *
     * @return 0 or 1, representing TIMESTAMP or INTERVAL
     */
    public long getType()
    {
        return _ms & 0x1;
    }

    /**
     * Get a java.util.Date object corresponding to this timestamp.
     *
     * @return Java Date instance of timestamp
     */
    public Date toDate()
    {
        return new Date(_ms >> 1);
    }

    /**
     * Get a java.sql.Date object corresponding to this timestamp.
     *
     * @return SQL Date instance of timestamp
     */
    public java.sql.Date toSQLDate()
    {
        return new java.sql.Date(_ms >> 1);
    }

    /**
     * Get a java.sql.Timestamp object corresponding to this timestamp.
     *
     * @return SQL Timestamp instance of timestamp
     */
    public java.sql.Timestamp toSQLTimestamp()
    {
        return new java.sql.Timestamp(_ms >> 1);
    }

    /**
     * Get the timestamp value in milliseconds
     *
     * @return number of milliseconds
     */
    public long toMsecs()
    {
        // The arithmetic shift keeps the sign of negative values.
        return _ms >> 1;
    }

    /**
     * Get the timestamp value in whole seconds, truncating any fractional part
     *
     * @return number of seconds
     */
    public long toSecs()
    {
        // be sure to shift the long by one bit
        return (_ms >> 1) / THOUSAND;
    }

    /**
     * Get the raw internal value of the timestamp object.
     *
     * @return value of the timestamp
     */
    public long getValue()
    {
        // This is the packed value (milliseconds doubled plus the type bit), not a millisecond
        // count.
        return _ms;
    }

    /**
     * Builds a timestamp from the raw internal value that {@link #getValue()} returns.
     *
     * @param value raw value of a timestamp
     * @return Timestamp object
     */
    public static Timestamp setValue(long value)
    {
        Timestamp ret = new Timestamp(TIMESTAMP, 0);
        ret._ms = value;
        return ret;
    }

    /**
     * @return true if this is an interval, false if a point in time
     */
    public boolean isInterval()
    {
        return (_ms & 0x1) == INTERVAL;
    }

    /**
     * Get ISO representation of the string timestamp; intervals are given in seconds
     *
     * @param includeTimezone - true means that the string will have the timezone included in the ISO format
     * @return String holding the ISO representation of the timestamp
     */
    public String toString(boolean includeTimezone)
    {
        // if just a point in time
        if ((_ms & 0x1) == 0) {
            String ret;
            if (includeTimezone) {
                // Cache keys compare by millisecond value only. Intervals never reach this branch,
                // so only point-in-time strings are stored.
                ret = TOSTRING_CACHE.get().get(this);
                if (ret == null) {
                    // Get this thread's date formatter
                    SimpleDateFormat format = DATE_FORMATTER.get();
                    ret = format.format(new Date(_ms >> 1));
                    TOSTRING_CACHE.get().put(this, ret);
                }
            }
            else {
                ret = TOSTRING_CACHE_NO_TIMEZONE.get().get(this);
                if (ret == null) {
                    // Get this thread's date formatter
                    SimpleDateFormat format = DATE_FORMATTER_NO_TIMEZONE.get();
                    ret = format.format(new Date(_ms >> 1));
                    TOSTRING_CACHE_NO_TIMEZONE.get().put(this, ret);
                }
            }
            return ret;
        }

        // else, some number of seconds
        else {
            // Intervals print as decimal seconds, so -1500 ms gives "-1.5".
            return String.valueOf((_ms >> 1) / (double)THOUSAND);
        }
    }

    /**
     * Get ISO representation of the string timestamp.
     *
     * @return String holding the ISO representation of the timestamp
     */
    public String toString()
    {
        return this.toString(true);
    }

    /**
     * Compare this timestamp object to another timestamp object.
     *
     * @return 0 if equal, -1 if less than the other object, +1 if more than the
     * other object.
     */
    public int compareTo(Timestamp other)
    {
        long tm = this.toMsecs();
        long om = other.toMsecs();
        // Compares explicitly rather than subtracting, which could overflow for values far apart.
        return (tm == om) ? 0 : (tm < om) ? -1 : 1;
    }
}
