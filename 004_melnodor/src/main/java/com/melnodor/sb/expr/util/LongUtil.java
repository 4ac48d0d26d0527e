/*
 * Null-aware ordering and hashing for a long passed with a separate null flag; a null sorts before
 * any value and hashes to a fixed constant.
 */
package com.melnodor.sb.expr.util;

/**
 * Utility functions for long integer operations in compiled expressions.
 */
public class LongUtil {
    public static int compareTo(long lhsV, boolean lhsNull, long rhsV, boolean rhsNull) {
        if (lhsNull && rhsNull) {
            return 0;
        }
        if (lhsNull) {
            return -1;
        }
        if (rhsNull) {
            return 1;
        }
        // Returns only -1, 0 or 1, never the difference of the values.
        if (lhsV < rhsV) {
            return -1;
        }
        if (lhsV > rhsV) {
            return 1;
        }
        return 0;
    }

    public static int hashCode(long val, boolean isNull) {
        if (isNull) {
            return 0xDEADBEEF;
        }
        // The cast keeps the low 32 bits: 5L hashes to 5, and -1L hashes to -1.
        return (int) val; // TODO hash properly
    }
}
