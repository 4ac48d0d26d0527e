package com.melnodor.sb.expr.util;

import com.melnodor.sb.runtime.TimestampOps;

/**
 * Utility functions for comparing and hashing timestamp values.
 */
public class TimestampUtil {
    
    /**
     * Compares after converting both values to milliseconds, so distinct raw values that map to
     * the same millisecond count compare equal.
     */
    public static int compareTo(long lhs, long rhs) {
        if (lhs == rhs) return 0;
        // -9223372036854775807L marks a null timestamp, which sorts first
        if (lhs == -9223372036854775807L) return -1;
        if (rhs == -9223372036854775807L) return 1;
        lhs = TimestampOps.Timestamp_toMsecs(lhs);
        rhs = TimestampOps.Timestamp_toMsecs(rhs);
        if (lhs < rhs) return -1;
        if (lhs > rhs) return 1;
        return 0;
    }

    /**
     * The null marker gets a fixed hash. Other values fold the high 32 bits into the low 32 bits.
     */
    public static int hashCode(long val) {
        if (val == -9223372036854775807L)
            return 0xdeadbeef;
        return (int) (val ^ (val >>> 32));
    }

}
