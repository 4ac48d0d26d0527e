// Stand-in for the ACTIV middleware's trended rational field value: a rational with its trends (tick: against the
// previous value; on day: against the day's open; on previous: against the previous close).
package com.activfinancial.middleware.fieldtypes;

public class TRational extends FieldType {
    /** A trend: its id and tag. */
    public enum Trend {
        NONE(0, ""), UP(1, "+"), DOWN(2, "-"), UNCHANGED(3, "=");

        private final int id;
        private final String tag;

        Trend(int id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        public int getId() {
            return id;
        }

        public String getTag() {
            return tag;
        }
    }

    private final Rational rational;
    private final Trend tick, trendOnDay, trendOnPrevious;

    public TRational(Rational rational, Trend tick, Trend trendOnDay, Trend trendOnPrevious) {
        this.rational = rational;
        this.tick = tick;
        this.trendOnDay = trendOnDay;
        this.trendOnPrevious = trendOnPrevious;
    }

    public Rational getRational() {
        return rational;
    }

    public Trend getTick() {
        return tick;
    }

    public Trend getTrendOnDay() {
        return trendOnDay;
    }

    public Trend getTrendOnPrevious() {
        return trendOnPrevious;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_TRATIONAL;
    }

    @Override
    public String toString() {
        return rational + tick.getTag();
    }
}
