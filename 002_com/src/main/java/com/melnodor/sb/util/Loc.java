package com.melnodor.sb.util;

import java.util.Objects;

/**
 * A value together with the source location where it was given.
 *
 * @param <T> type of the value
 */
public class Loc<T> implements LocatedItem {
    private final T value;
    private final Location location;

    public Loc(T value, LocatedItem loc) {
        this.value = value;
        this.location = loc == null ? null : loc.getLocation();
    }

    /**
     * A null loc places the value at {@link Location#NOWHERE}. Null in, null out; a String comes back as a
     * {@link LocatedString}.
     */
    @SuppressWarnings("unchecked")
    public static <T> Loc<T> wrap(T value, LocatedItem loc) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (Loc<T>) (Loc<?>) LocatedString.wrap((String) value, loc);
        }
        return new Loc<T>(value, loc == null ? Location.NOWHERE : loc);
    }

    /**
     * Null in, null out.
     */
    public static <T> T unwrap(Loc<T> loc) {
        return loc == null ? null : loc.getValue();
    }

    /**
     * Compares the values of a and b, either of which may be a Loc (compared by its value) or a plain value.
     */
    public static boolean equalsValue(Object a, Object b) {
        return Objects.equals(a instanceof Loc ? ((Loc<?>) a).getValue() : a, b instanceof Loc ? ((Loc<?>) b).getValue() : b);
    }

    public T getValue() {
        return value;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
