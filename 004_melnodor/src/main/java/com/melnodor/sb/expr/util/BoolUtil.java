package com.melnodor.sb.expr.util;

import com.melnodor.sb.expr.type.CBoolType;

/**
 * Utility functions for comparing and hashing bool values, held as a byte: 0 false, 1 true, 2
 * null.
 */
public class BoolUtil {

    /**
     * Null sorts first, then false, then true.
     */
    public static int compareTo(byte lhs, byte rhs) {
        if (lhs == rhs) return 0;
        if (lhs == CBoolType.NULL_VALUE) return -1;
        if (rhs == CBoolType.NULL_VALUE) return 1;
        return lhs < rhs ? -1 : 1;
    }

    public static int hashCode(byte val) {
        return val == CBoolType.NULL_VALUE ? 0xdeadbeef : val;
    }
}
