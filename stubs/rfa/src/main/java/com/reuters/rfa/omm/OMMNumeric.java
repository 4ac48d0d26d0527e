// Stand-in for the RFA Java client: an integer, unsigned, float, double or REAL value. A REAL is a mantissa with a
// hint: hint 14 is exponent 0, hint h below it exponent h - 14 (hint 12: two decimals).
package com.reuters.rfa.omm;

import java.math.BigDecimal;

public class OMMNumeric extends OMMData {
    private final long longValue;
    private final double doubleValue;
    private final int hint;
    private final boolean floating;

    OMMNumeric(short type, long value, int hint) {
        super(type);
        this.longValue = value;
        this.hint = hint;
        this.floating = false;
        this.doubleValue = hint == 14 || type != OMMTypes.REAL && type != OMMTypes.REAL32 ? value
            : BigDecimal.valueOf(value).scaleByPowerOfTen(hint - 14).doubleValue();
    }

    OMMNumeric(short type, double value, int hint) {
        super(type);
        this.doubleValue = value;
        this.longValue = Math.round(value);
        this.hint = hint;
        this.floating = true;
    }

    public long toLong() {
        return longValue;
    }

    public int toInt() {
        return (int) longValue;
    }

    public double toDouble() {
        return doubleValue;
    }

    public long getLongValue() {
        return longValue;
    }

    public int getIntValue() {
        return (int) longValue;
    }

    public int getHint() {
        return hint;
    }

    @Override
    public String toString() {
        return floating || doubleValue != longValue ? BigDecimal.valueOf(doubleValue).stripTrailingZeros().toPlainString()
            : Long.toString(longValue);
    }
}
