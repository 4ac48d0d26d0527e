package com.melnodor.sb.util;

/**
 * A test of an object.
 */
public interface Predicate<T> {
    boolean evaluate(T object);
}
