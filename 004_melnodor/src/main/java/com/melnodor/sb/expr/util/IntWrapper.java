package com.melnodor.sb.expr.util;

/**
 * A wrapper around an integer, allowing this class (and containers of it)
 * to be used as a key, and enabling in-place operations on the key.
 */
public class IntWrapper implements Comparable<IntWrapper> {
    /**
     * The value is mutable. Changing it while the object is a key in a sorted container breaks
     * that container's ordering. equals and hashCode are not overridden, so hashed containers
     * match by identity.
     */
    private int value;

    public IntWrapper(int val) {
        value = val;
    }

    public IntWrapper() {
        value = 0;
    }

    public int getValue() {
        return value;
    }

    public void add(int delta) {
        // Overflow wraps under int arithmetic.
        value += delta;
    }

    public void incr() {
        ++value;
    }

    public void decr() {
        --value;
    }

    @Override
    public int compareTo(IntWrapper o) {
        return Integer.compare(value, o.value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
