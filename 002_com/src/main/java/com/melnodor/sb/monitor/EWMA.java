package com.melnodor.sb.monitor;

/** Exponentially weighted moving average; alpha is the weight kept by the previous value. */
public class EWMA {
    private final double alpha;
    private double value = Double.NaN;

    public EWMA(double alpha) {
        this.alpha = alpha;
    }
    /**
     * NaN inputs are ignored, and the first real input seeds the average. For example, with alpha
     * 0.75, inputs 10 then 20 give 10*0.75 + 20*0.25 = 12.5.
     */
    public void update(double v) {
        if (Double.isNaN(v))
            return;
        if (Double.isNaN(value))
            value = v;
        else
            value = (value*alpha + v*(1-alpha));
    }
    public double value() {
        return value;
    }
}
