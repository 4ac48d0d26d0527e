// Stand-in for the CME MDP3 handler's decimal holder (mantissa and exponent of a PRICE field).
package com.epam.cme.mdp3.sbe.message;

public class SbeDouble {
    private long mantissa;
    private byte exponent;
    private boolean isNull = true;

    public void setValue(long mantissa, byte exponent) {
        this.mantissa = mantissa;
        this.exponent = exponent;
        this.isNull = false;
    }

    public long getMantissa() {
        return mantissa;
    }

    public byte getExponent() {
        return exponent;
    }

    public boolean isNull() {
        return isNull;
    }

    public double asDouble() {
        return mantissa * Math.pow(10, exponent);
    }
}
