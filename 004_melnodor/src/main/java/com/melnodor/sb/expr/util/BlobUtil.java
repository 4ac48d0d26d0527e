/*
 * Null-aware ordering and hashing of ByteArrayView values for compiled expressions: null sorts
 * before any value and hashes to a fixed constant.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.util.Util;

/**
 * Utility functions for Blob operations in compiled expressions.
 */
public class BlobUtil {
    public static int compareTo(ByteArrayView lhs, ByteArrayView rhs) {
        if (lhs == rhs) {
            return 0; // covers both null == null
        }
        if (lhs == null) {
            return -1;
        }
        if (rhs == null) {
            return 1;
        }
        return Util.compare(lhs, rhs);
    }

    public static int hashCode(ByteArrayView val) {
        if (val == null) {
            return 0xDEADBEEF;
        }
        int result = 1;
        // Uses the same 31-multiplier scheme as java.util.Arrays.hashCode, so an empty view hashes
        // to 1.
        for (int i = 0; i < val.length(); ++i) {
            int v = val.get(i);
            result = 31 * result + v;
        }
        return result;
    }
}
