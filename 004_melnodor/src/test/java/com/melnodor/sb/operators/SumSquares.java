package com.melnodor.sb.operators;

import com.melnodor.sb.operator.AggregateWindow;

/** A user aggregate for the tests: the sum of the squares of its arguments. */
public class SumSquares extends AggregateWindow {
    private static final long serialVersionUID = 1L;
    private int sum;

    @Override
    public void init() {
        sum = 0;
    }

    public void accumulate(int v) {
        sum += v * v;
    }

    public int calculate() {
        return sum;
    }

    /** A simple function for calljava. */
    public static String twice(String s) {
        return s + s;
    }
}
