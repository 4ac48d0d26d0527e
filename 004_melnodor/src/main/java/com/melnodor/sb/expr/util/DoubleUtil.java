/*
 * Null-aware ordering and hashing for a double passed with a separate null flag; nulls sort first.
 */
package com.melnodor.sb.expr.util;

/**
 * Utility functions for double operations in compiled expressions.
 */
public class DoubleUtil {
    public static int compareTo(double lhsV, boolean lhsNull, double rhsV, boolean rhsNull) {
        if (lhsNull && rhsNull) {
            return 0;
        }
        if (lhsNull) {
            return -1;
        }
        if (rhsNull) {
            return 1;
        }
        // Double.compare puts -0.0 before 0.0 and NaN above every value, unlike the < operator.
        return Double.compare(lhsV, rhsV);
    }

    public static int hashCode(double val, boolean isNull) {
        if (isNull) {
            return 0xDEADBEEF;
        }
        long bits = Double.doubleToLongBits(val);
        // Folds the 64 bits to 32 in the same way as Double.hashCode.
        return (int) (bits ^ (bits >>> 32));
    }
}
