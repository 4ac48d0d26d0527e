/*
 * Represents interval values of four column types (int, long, double and timestamp), with one
 * subclass per type carrying the value and its source location. Static parse methods build an
 * interval either from a compiled expression's value or from text, and turn failures into
 * IntervalFormatException. zero returns the per-type zero constant. Instances compare by their
 * double value, expose the value as a CValue literal and render an SQL form through toSQLRep.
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

public abstract class Interval implements Comparable, LocatedItem {
    //----------------------------------------------------------
    // Interval internal rep
    //----------------------------------------------------------

    private Location location;
    public Location getLocation() { return this.location; }
    
    /**
     * A field counts as an interval type when its CType reports itself addable.
     */
    public static final boolean isIntervalType(Schema.Field field) {
        CType type = CUtil.toCType(field);
        return type.isAddable();
    }

    //----------------------------------------------------------
    // Instance fields
    //----------------------------------------------------------

    private final CType type;

    //----------------------------------------------------------
    // Constructor
    //----------------------------------------------------------
    
    protected Interval(Location loc, CType type) {
        this.type = type; 
        // The non-null location is enforced only when assertions are enabled; the ZERO constants
        // pass Location.NOWHERE to satisfy it.
        this.location = loc; assert(this.location != null);
    }
    
    //----------------------------------------------------------
    // Accessors
    //----------------------------------------------------------
    
    /**
     * Returns the data type of this interval.
     */
    public CType type() {
        return type;
    }

    /**
     * Unboxed comparison of Intervals.
     */
    public int compareTo(Object o) {
        // Compares the doubles with < and >, so a NaN on either side yields 0, and long values
        // above 2^53 may compare equal after conversion. For example, 2 against 3.5 gives -1. A
        // non-Interval argument throws ClassCastException at the cast.
        return (this.getDoubleValue() < ((Interval)o).getDoubleValue() ? -1 :
            (this.getDoubleValue() > ((Interval)o).getDoubleValue() ? 1 : 0));        
    }

    /**
     * Returns a CValue literal representing the interval.
     */
    public abstract CValue value();
    
    
    /**
     * Returns the interval value as a double.
     */
    public abstract double getDoubleValue();

    //----------------------------------------------------------
    // Parsing
    //----------------------------------------------------------
    
    /**
     * Parses an interval from a CExpr.
     */
    public static Interval parse(CExpr cexpr, Location loc, RuntimeEnv env) 
        throws EvalException, ExprException 
    {
        // Uses the static value when the expression can be evaluated at compile time, otherwise
        // evaluates it against env. The casts below assume the value's Java class matches its
        // CType.
        CType type = cexpr.getType();
        Object object = cexpr.isStaticallyEvaluatable() ?
             cexpr.getStaticValue() : cexpr.getCurrentValue(env);
             
        if (type == CType.INT)
            return new IntInterval(loc, (Integer) object);
        if (type == CType.LONG)
            return new LongInterval(loc, (Long) object);
        else if (type == CType.DOUBLE)
            return new DoubleInterval(loc, (Double) object);
        else if (type == CType.TIMESTAMP) {
            Timestamp t = (Timestamp) object;
            // Only timestamps flagged as intervals are accepted; an absolute timestamp is rejected
            // with the caller's location.
            if (!t.isInterval())
                throw new IntervalFormatException(Msg.format(
                    "Absolute timestamps cannot be used as interval values"), loc);
                return new TimestampInterval(loc, t);
        }            
        else
            throw new IntervalFormatException(Msg.format(
                "Cannot create interval from type {0}", type), loc);
    }

    /**
     * Parses an Interval.
     */
    public static Interval parse(CType type, String value, 
        ParseDescriptor desc) throws ExprException
    {
        // Attaches the descriptor's location to the raw string so that any error points at it.
        return parse(type,
            LocatedString.wrap(value, desc.getLocation()), desc);
    }

    /**
     * Parses an Interval.
     */
    public static Interval parse(CType type, LocatedString value, 
        ParseDescriptor desc) throws ExprException 
    {
        // Null or empty text is rejected before parsing. When there is no value to point at, the
        // error location falls back to the descriptor's.
        if ((value == null) || (value.length() == 0)) {
            throw new IntervalFormatException(Msg.format(
                "Missing interval for {0}", desc), (value == null ?
                    desc.getLocation() : value.getLocation()));
        }

        try {
            // Any throwable is rewrapped with the type name and descriptor in the message,
            // including a NumberFormatException or the UnsupportedOperationException for other
            // types. The cause passed on is whatever DtmUtils.checkForTransactionException returns
            // for it.
            return parseInternal(type, value);
        } catch (Throwable e) {
            Throwable cause = DtmUtils.checkForTransactionException(e);
            throw new IntervalFormatException(Msg.format(
                "Invalid {1} interval \"{0}\" for {2}", 
                value, type.getDataType().getName(), desc),
                    value.getLocation(), cause); 
        }
    }

    /**
     * Parses an Interval.
     */
    public static Interval parse(CType type, LocatedString value) 
        throws IntervalFormatException 
    {
        // Same checks as above but without a descriptor; when value is null, the missing-interval
        // error is located at Location.NOWHERE.
        if ((value == null) || (value.getString().length() == 0)) {
            throw new IntervalFormatException(
                "Missing interval", 
                (value == null ? Location.NOWHERE : value.getLocation()));
        }

        try {
            return parseInternal(type, value);
        } catch (Throwable e) {
            Throwable cause = DtmUtils.checkForTransactionException(e);
            throw new IntervalFormatException(Msg.format(
                "Invalid interval \"{0}\"", value),
                value.getLocation(), cause);                     
        }
    }

    /**
     * Picks the parser by type. For the text "5", INT gives IntInterval 5, LONG gives LongInterval
     * 5 and DOUBLE gives DoubleInterval 5.0. TIMESTAMP also parses a double, so "1.5" reaches
     * Timestamp.secs as 1.5.
     */
    private static Interval parseInternal(CType type, LocatedString value) {
        if (type.equals(CType.INT))
            return new IntInterval(value.getLocation(), 
                Integer.parseInt(value.getString()));
        else if (type.equals(CType.LONG))
            return new LongInterval(value.getLocation(), 
                Long.parseLong(value.getString()));
        else if (type.equals(CType.DOUBLE))
            return new DoubleInterval(value.getLocation(), 
                Double.parseDouble(value.getString()));
        else if (type.equals(CType.TIMESTAMP))
            return new TimestampInterval(value.getLocation(), 
                Double.parseDouble(value.getString()));
        else
            throw new UnsupportedOperationException(Msg.format(
                "Can''t do intervals of type {0}", type.toString()));
    }
        
    /**
     * Returns shared constants, whose location is Location.NOWHERE; other types throw the same
     * UnsupportedOperationException as parseInternal.
     */
    public static Interval zero(CType type) {
        if (type.equals(CType.INT))
            return IntInterval.ZERO;
        else if (type.equals(CType.LONG))
            return LongInterval.ZERO;
        else if (type.equals(CType.DOUBLE))
            return DoubleInterval.ZERO;
        else if (type.equals(CType.TIMESTAMP))
            return TimestampInterval.ZERO;
        else
            throw new UnsupportedOperationException(Msg.format(
                "Can''t do intervals of type {0}", type.toString()));
    }        
                
    /**
     * Class-specific offset conversion.
     */
    public Interval toOffset() {
        // By default the offset is the interval itself; only TimestampInterval builds a new value.
        return this;
    }
    
    public abstract String toSQLRep();
    
    //-----------------------------------------------------------------
    // Interval types----------------------------------------------
    //-----------------------------------------------------------------

    /**
     * An interval represented as an int.
     */
    public static final class IntInterval extends Interval {

        public static final IntInterval ZERO = new IntInterval
            (Location.NOWHERE, 0);
        
        private final int value;
        public IntInterval(Location loc, int value) {
            super(loc, CType.INT);
            this.value = value;
        }
    
        public CValue value() {
            return CValue.literal(value);
        }
        
        /**
         * getIntValue exists only on this subclass, and getDoubleValue widens the int without
         * loss.
         */
        public int getIntValue() { return value; }
        public double getDoubleValue() { return value; }
        
        public String toString() {
            return "IntInterval(" + value + ')';
        }

        public String toSQLRep() {
            return Integer.toString(value);
        }
    }

    /**
     * An interval represented as a long.
     */
    public static final class LongInterval extends Interval {

        public static final LongInterval ZERO = new LongInterval(
            Location.NOWHERE, 0L);

        private final long value;

        public LongInterval(Location loc, long value) {
            super(loc, CType.LONG);
            this.value = value;
        }

        public CValue value() {
            return CValue.literal(value);
        }

        public long getLongValue() {
            return value;
        }
        /**
         * Widening to double loses precision for magnitudes above 2^53, which affects compareTo.
         */
        public double getDoubleValue() {
            return value;
        }

        public String toString() {
            return "LongInterval(" + value + ')';
        }

        public String toSQLRep() {
            return Long.toString(value);
        }
    }
        
        
    /**
     * An interval represented as a double.
     */
    public static class DoubleInterval extends Interval {

        public static final DoubleInterval ZERO = new DoubleInterval
            (Location.NOWHERE, 0.0d);
                
        private final double value;
        public DoubleInterval(Location loc, double value) {
            super(loc, CType.DOUBLE);
            this.value = value;
        }
    
        public CValue value() {
            return CValue.literal(value);
        }

        public String toString() {
            return "DoubleInterval(" + value + ')';
        }
        
        public double getDoubleValue() { return value; }

        public String toSQLRep() {
            return Double.toString(value);
        }
    }
    
    /**
     * An interval represented as a Timestamp.
     */
    public static class TimestampInterval extends Interval {
        
        /**
         * Built from a millisecond count of 0 through Timestamp.msecs.
         */
        public static final TimestampInterval ZERO = new
            TimestampInterval(Location.NOWHERE, Timestamp.msecs(1, 0));
    
        private final Timestamp value;

        public TimestampInterval(Location loc, Timestamp value) {
            super(loc, CType.TIMESTAMP);
            this.value = value;
        }

        public TimestampInterval(Location loc, double value) {
            // Passes the double unchanged to Timestamp.secs; this is the path used when parsing
            // interval text.
            this(loc, Timestamp.secs(1, value));
        }

        public CValue value() {
            return CValue.literal(value);
        }

        /**
         * Overrides the base ordering with Double.compareTo, which, unlike < and >, ranks NaN
         * above every other value and -0.0 below 0.0.
         */
        public int compareTo(Object o)
        {
            return Double.valueOf(this.getDoubleValue())
                .compareTo(((Interval) o).getDoubleValue());
        }

        /**
         * Rebuilds the timestamp from its millisecond count through Timestamp.msecs with a first
         * argument of 0, whereas ZERO and the double constructor pass 1. The location is kept.
         */
        public Interval toOffset() {
            return new TimestampInterval(this.getLocation(),
                Timestamp.msecs(0, value.toMsecs()));
        }

        public String toString() {
            return "TimestampInterval(" + value + ')';
        }
        
        /**
         * Millisecond count divided by 1000; for example, 2500 ms gives 2.5.
         */
        public double getDoubleValue() { return value.toMsecs() / 1000d; }

        public String toSQLRep() {
            // Formats the same seconds value with exactly three decimals: 2500 ms gives 2.500 and
            // 1 ms gives 0.001.
            return Msg.format("{0,number,0.000}", new Double(
                (double) value.toMsecs() / 1000d));
        }
    }
}
