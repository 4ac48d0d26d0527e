/*
 * Models a typed interval value of int, long, double or timestamp, with one nested subclass per
 * CType. Intervals are created by the parse methods, either from an evaluated expression or from
 * text, or by zero for a given type. Each creation path dispatches on CType and rejects every
 * other type with an exception. Ordering goes through getDoubleValue, so intervals of different
 * subclasses can be compared with one another, and timestamp intervals are measured in seconds.
 * Every interval carries a source Location that is used in error messages.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * Implements raw Comparable, so compareTo casts its argument to Interval and throws
 * ClassCastException for any other object.
 */
public abstract class Interval implements Comparable, LocatedItem
{
    @Override
    public Location getLocation() { return location; }

    /**
     * Tests whether the type of the given field can be used as an interval type.
     *
     * @param field the field being checked
     * @return true in case the provided field is valid as an interval type
     */
    public static final boolean isIntervalType (Schema.Field field)
    {
        CType type = CUtil.toCType (field);
        return type.isAddable();
    }

    protected Interval (Location loc, CType type)
    {
        this.type = type;
        this.location = loc;

        // Checked only when assertions are enabled. The ZERO constants pass Location.NOWHERE, so
        // they meet this rule.
        assert location != null;
    }

    public CType type() { return this.type; }

    public abstract CValue value();

    public abstract double getDoubleValue();

    @Override
    public int compareTo (Object o)
    {
        Interval other = (Interval)o;
        // The comparison uses doubles, so two long values that differ only above 2^53 can compare
        // equal: for example, 9007199254740993 widens to 9007199254740992.0. A NaN double makes
        // both tests false, so the result is 0.
        return this.getDoubleValue() < other.getDoubleValue() ? -1
            : this.getDoubleValue() > other.getDoubleValue() ? 1
            : 0;
    }

    /**
     * Creates an interval from the value of the given expression.
     *
     * @throws EvalException If the expression could not be evaluated.
     */
    public static Interval parse (CExpr cexpr, Location loc, RuntimeEnv env) throws EvalException, ExprException
    {
        CType type = cexpr.getType();
        // A statically evaluatable expression is folded without touching env, so env is consulted
        // only for values known at run time.
        Object object = cexpr.isStaticallyEvaluatable() ? cexpr.getStaticValue() : cexpr.getCurrentValue(env);
        if (type == CType.INT)
            return new IntInterval (loc, (Integer)object);
        else if (type == CType.LONG)
            return new LongInterval (loc, (Long)object);
        else if (type == CType.DOUBLE)
            return new DoubleInterval (loc, (Double)object);
        else if (type == CType.TIMESTAMP)
        {
            Timestamp t = (Timestamp)object;
            // Only a timestamp flagged as an interval is accepted, and an absolute point in time
            // is rejected at the expression's location.
            if (!t.isInterval())
                throw new IntervalFormatException (Msg.format("Absolute timestamps cannot be used as interval values"), loc);
            else
                return new TimestampInterval (loc, t);
        }
        else
            throw new IntervalFormatException (Msg.format("Cannot create interval from type {0}", type),
                                               loc);
    }
    
    public static Interval parse (CType type, String value, ParseDescriptor desc) throws ExprException
    {
        // The text is wrapped with the descriptor's location, so errors point at the place the
        // descriptor names.
        return parse (type, LocatedString.wrap (value, desc.getLocation()), desc);
    }

    public static Interval parse (CType type, LocatedString value, ParseDescriptor desc) throws ExprException
    {
        // For a null value there is no string to locate, so the error falls back to the
        // descriptor's location. An empty value keeps its own location.
        if (value == null || value.length() == 0)
            throw new IntervalFormatException (Msg.format("Missing interval for {0}", desc),
                                               value == null ? desc.getLocation() : value.getLocation());
        else
        {
            // Throwable is caught so that NumberFormatException, and the
            // UnsupportedOperationException for unsupported types, both become
            // IntervalFormatException. The result of DtmUtils.checkForTransactionException on the
            // caught error becomes the cause.
            try {
                return parseInternal (type, value);
            } catch (Throwable e) {
                Throwable cause = DtmUtils.checkForTransactionException(e);
                throw new IntervalFormatException (Msg.format("Invalid {0} interval \"{1}\" for {2}", 
                                                              type.getDataType().getName(),
                                                              value,
                                                              desc),
                                                   value.getLocation(),
                                                   cause);
            }
        }
    }
    
    /**
     * This variant has no descriptor, so a null value is reported at Location.NOWHERE and messages
     * omit any context.
     */
    public static Interval parse (CType type, LocatedString value) throws IntervalFormatException
    {
        if (value == null || value.getString().length() == 0)
            throw new IntervalFormatException ("Missing interval",
                                               value == null ? Location.NOWHERE : value.getLocation());
        else
        {
            try {
                return parseInternal (type, value);
            } catch (Throwable e) {
                Throwable cause = DtmUtils.checkForTransactionException(e);
                throw new IntervalFormatException (Msg.format("Invalid interval \"{0}\"", value),
                                                   value.getLocation(),
                                                   cause);
            }
        }
    }

    /**
     * Example: TIMESTAMP with "1.5" gives a TimestampInterval built from 1.5 seconds, while INT
     * with "1.5" throws NumberFormatException, which the public parse methods wrap.
     */
    private static Interval parseInternal (CType type, LocatedString value)
    {
        if (type.equals (CType.INT))
        {
            return new IntInterval (value.getLocation(),
                                    Integer.parseInt(value.getString()));
        }
        else if (type.equals (CType.LONG))
        {
            return new LongInterval (value.getLocation(),
                                     Long.parseLong (value.getString()));
        }
        else if (type.equals (CType.DOUBLE))
        {
            return new DoubleInterval (value.getLocation(),
                                       Double.parseDouble (value.getString()));
        }
        else if (type.equals (CType.TIMESTAMP))
        {
            // the string holds the interval in seconds
            return new TimestampInterval (value.getLocation(),
                                          Double.parseDouble (value.getString()));
        }
        else
        {
            throw new UnsupportedOperationException(Msg.format("Can''t do intervals of type {0}",
                                                               type.toString()));
        }
    }

    /**
     * Returns shared constants located at NOWHERE rather than new objects, and throws for the same
     * types that parseInternal rejects.
     */
    public static Interval zero (CType type)
    {
        if (type.equals (CType.INT))
        {
            return IntInterval.ZERO;
        }
        else if (type.equals (CType.LONG))
        {
            return LongInterval.ZERO;
        }
        else if (type.equals (CType.DOUBLE))
        {
            return DoubleInterval.ZERO;
        }
        else if (type.equals (CType.TIMESTAMP))
        {
            return TimestampInterval.ZERO;
        }
        else
        {
            throw new UnsupportedOperationException(Msg.format("Can''t do intervals of type {0}",
                                                               type.toString()));
        }
    }

    /**
     * For a relative interval, this just returns this.
     * TimeStampIntervals overload and return the relative form of
     * the input value.
     */
    public Interval toOffset()
    {
        // Subclasses other than TimestampInterval have no separate offset form.
        return this;
    }

    /**
     * Returns the SQL representation of this interval.
     */
    public abstract String toSQLRep();

    /**
     * Set only in the constructor, and non-null whenever assertions are enabled.
     */
    private Location location;
    private final CType type;

    public static final class IntInterval extends Interval
    {
        public static final IntInterval ZERO = new IntInterval(Location.NOWHERE, 0);

        public IntInterval (Location loc, int value)
        {
            super(loc, CType.INT);
            this.value = value;
        }

        @Override
        public CValue value ()
        {
            return CValue.literal (this.value);
        }

        /**
         * Gives the exact int value, whereas getDoubleValue widens it for cross-type comparison.
         */
        public int getIntValue () { return this.value; }

        @Override
        public double getDoubleValue() { return this.value; }

        @Override
        public String toString() { return "IntInterval(" + this.value + ')'; }

        @Override
        public String toSQLRep() {return Integer.toString(this.value);}

        private final int value;
    }

    public static final class LongInterval extends Interval
    {
        public static final LongInterval ZERO = new LongInterval(Location.NOWHERE, 0L);

        public LongInterval (Location loc, long value)
        {
            super(loc, CType.LONG);
            this.value = value;
        }

        @Override
        public CValue value()
        {
            return CValue.literal (this.value);
        }

        /**
         * Gives the exact long value, which getDoubleValue may round once it exceeds 2^53.
         */
        public long getLongValue () { return this.value; }

        @Override
        public double getDoubleValue() { return this.value; }

        @Override
        public String toString() { return "LongInterval(" + this.value + ')'; }

        @Override
        public String toSQLRep() {return Long.toString(this.value);}

        private final long value;
    }

    public static class DoubleInterval extends Interval
    {
        public static final DoubleInterval ZERO = new DoubleInterval(Location.NOWHERE, 0);

        public DoubleInterval (Location loc, double value)
        {
            super(loc, CType.DOUBLE);
            this.value = value;
        }

        @Override
        public CValue value()
        {
            return CValue.literal (this.value);
        }

        @Override
        public String toString() { return "DoubleInterval(" + this.value + ')'; }

        @Override
        public double getDoubleValue() { return this.value; }

        /**
         * Double.toString switches to E notation at 10^7 and above and below 10^-3, so 12345678.0
         * renders as 1.2345678E7.
         */
        @Override
        public String toSQLRep() {return Double.toString(this.value);}

        private final double value;
    }

    public static class TimestampInterval extends Interval
    {
        public static final TimestampInterval ZERO = new TimestampInterval(Location.NOWHERE,
                                                                           Timestamp.msecs (1, 0));

        public TimestampInterval (Location loc, Timestamp value)
        {
            super(loc, CType.TIMESTAMP);
            this.value = value;
        }

        // Convenience constructor that takes a double value representing the time in seconds.
        public TimestampInterval (Location loc, double value)
        {
            // parseInternal uses this constructor for text input, passing the parsed seconds
            // straight to Timestamp.secs.
            this (loc, Timestamp.secs (1, value));
        }

        @Override
        public CValue value()
        {
            return CValue.literal (this.value);
        }

        @Override
        public int compareTo (Object o)
        {
            Interval other = (Interval)o;
            // The boxed Double.compareTo orders NaN above every value and -0.0 below 0.0, unlike
            // the plain < and > tests in the base class.
            Double d = getDoubleValue();
            return d.compareTo (other.getDoubleValue());
        }

        @Override
        public Interval toOffset()
            // Converts a MSD Interval to a MSD TS Offset
        {
            // Keeps the location and the toMsecs count. Only the first argument to Timestamp.msecs
            // differs from the one the constructors and ZERO use.
            return new TimestampInterval (this.getLocation(), Timestamp.msecs (0, value.toMsecs()));
        }

        @Override
        public String toString() { return "TimestampInterval(" + value + ')'; }

        /**
         * Example: 1500 msecs gives 1.5, the same seconds unit that parseInternal reads from text.
         */
        @Override
        public double getDoubleValue() { return value.toMsecs() / 1000.0; }

        /**
         * Formats the seconds with exactly three decimals, so 1500 msecs renders as 1.500 and 2000
         * msecs as 2.000.
         */
        @Override
        public String toSQLRep() { return Msg.format("{0,number,0.000}", new Double(value.toMsecs() / 1000.0)); }

        private final Timestamp value;
    }
}
