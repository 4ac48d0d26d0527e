/*
 * Null-aware ordering and hashing for an int passed with a separate null flag; two nulls compare
 * equal and a null sorts first.
 */
package com.melnodor.sb.expr.util;

/**
 * Utility functions for integer operations in compiled expressions.
 */
public class IntUtil {
    public static int compareTo(int lhsV, boolean lhsNull, int rhsV, boolean rhsNull) {
        if (lhsNull && rhsNull) {
            return 0;
        }
        if (lhsNull) {
            return -1;
        }
        if (rhsNull) {
            return 1;
        }
        // Compares instead of subtracting, so extreme values cannot overflow the result.
        if (lhsV < rhsV) {
            return -1;
        }
        if (lhsV > rhsV) {
            return 1;
        }
        return 0;
    }

    public static int hashCode(int val, boolean isNull) {
        if (isNull) {
            return 0xDEADBEEF;
        }
        // A non-null value is its own hash.
        return val;
    }
}
