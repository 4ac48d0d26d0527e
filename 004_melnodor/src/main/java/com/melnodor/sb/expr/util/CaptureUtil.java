package com.melnodor.sb.expr.util;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Utility functions for comparing and hashing capture values, held as the data class of the
 * captured fields; null sorts first.
 */
public class CaptureUtil {

    public static int compareTo(DataClassBase lhs, DataClassBase rhs) {
        if (lhs == rhs) return 0;
        if (lhs == null) return -1;
        if (rhs == null) return 1;
        return lhs.compareTo(rhs);
    }

    public static int hashCode(DataClassBase val) {
        return val == null ? 0 : val.hashCode();
    }
}
