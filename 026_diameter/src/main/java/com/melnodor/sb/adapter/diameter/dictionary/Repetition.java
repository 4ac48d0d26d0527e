/*
 * Holds an AVP's allowed occurrence range and answers whether that AVP is required, repeatable or
 * valid.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

/**
 * Type holding data for AVP occurence and repetition, can hold invalid data
 */
public class Repetition {
    private int min = 0;
    private int max = Integer.MAX_VALUE;

    public Repetition(Integer min, Integer max) {
        // A null min becomes -1, which isValid reports as invalid, and a null max means unbounded,
        // so toString gives, for example, 1-Infinite.
        this.min = (min == null) ? -1 : min;
        this.max = (max == null) ? Integer.MAX_VALUE : max;
    }

    public String toString() {
        return min + "-" + ((max == Integer.MAX_VALUE) ? "Infinite" : max);
    }

    public boolean isList() {
        // A max of 1 is a single AVP, while a max of 2 or an unbounded max counts as a list.
        return getMax() > 1;
    }

    public boolean isRequired() {
        return getMin() > 0;
    }

    public boolean isValid() {
        return min >= 0;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
