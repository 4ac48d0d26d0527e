package com.melnodor.sb.util;

/**
 * A function applied to each item of some collection.
 *
 * @param <A> the argument type
 * @param <R> the result type, {@link Void} if there is none
 */
public interface Functor<A, R> {
    R run(A arg) throws Exception;
}
