package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable pair of values, usable as a map key and as a {@link Map.Entry}. Pairs of
 * {@link Comparable} values are ordered by first, then second.
 */
public class Pair<A, B> implements Map.Entry<A, B>, Comparable<Pair<A, B>>, Serializable {

    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public A getKey() {
        return first;
    }

    @Override
    public B getValue() {
        return second;
    }

    /** Pairs are immutable. */
    @Override
    public B setValue(B value) {
        throw new UnsupportedOperationException("Pair is immutable");
    }

    /** Equal to any map entry with an equal key and value. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
        return Objects.equals(first, e.getKey()) && Objects.equals(second, e.getValue());
    }

    /** The hash code that {@link Map.Entry} prescribes. */
    @Override
    public int hashCode() {
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    /**
     * Compares by first, then by second, null before any value.
     *
     * @throws ClassCastException if a value compared is not Comparable
     */
    @Override
    public int compareTo(Pair<A, B> o) {
        int c = compare(first, o.first);
        return c != 0 ? c : compare(second, o.second);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
