package com.melnodor.sb;

/**
 * A function value, as held in a function field of a tuple.
 */
public interface Function {
    /**
     * The whole function as expression text, including its signature, such as
     * "function f (x int) -> int { x + 1 }"; null if only the body is known.
     */
    String getStringRep();

    /**
     * The text of the function body alone.
     */
    String getBody();
}
