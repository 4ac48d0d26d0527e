package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;

/**
 *  This class primarily provides operations that are used for manipulating bit vectors.
 *  The class also provides helper functions used to manage offset-length data encoded
 *  in a single <code>long</code>.
 * <p>
 * In addition, it provided methods for encoding of numerical data types so that they can
 * be compared as unsigned data.  The decoding methods take the unsigned representation
 * and restore the original bit-pattern.  This allows positive and negative numbers to be
 * compared consistently by lexicographic ordering.
 * </p>
 */
public final class BitOps {

    /** Bias XORed into sign bit to make unsigned comparison work
    */
    private static final int INT_ENCODING_BIAS = 0x80000000;

    /** Bias XORed into sign bit to make unsigned comparison work
    */
    private static final long LONG_ENCODING_BIAS = 0x8000000000000000L;

    /** Bias XORed into sign bit to make unsigned comparison work
    */
    private static final long DOUBLE_ENCODING_BIAS = 0x8000000000000000L;

    /** Special value used to denote that an off-length is <code>null</code>
    */
    public static final long NULL_OFFLEN = 0xffffffffffffffffL;

    /**
     * Returns the smallest integer $n$ such that $n \ge i$ and $n \mod 4 = 0$.<br/>
     * <b>Preconditions:</b>
     * <li> i is a non-negative integer.
     * <li> i is less than or equal to Integer.MAX_VALUE - 3.
     * <br/><b>Time complexity:</b> O(1)<br>
     */
    public static int roundToWord(int i) {
        return (i + 3) & 0xFFFFFFFC;
    }


    /**
     * Returns the number of bytes required to represent `i` as a bit vector.<br/>
     * <b>Preconditions:</b>
     * <li> i is a non-negative integer.<br/>
     * <b>Time complexity:</b> O(1).<br/>
     */
    public static int bytesRequiredForBits(int i) {
        return (i + 7) / 8;
    }

    /**
     * Sets `i`-th bit of `b` without altering other data in `b`<br/>
     * <br/><b>Preconditions:</b>
     * <li> `b` is a byte array.
     * <li> `i` >= 0 and (`i` / 8) < `b.length`<br/>
     * <br/><b>Postconditions</b>
     * <li> `b` has had its `i`-th bit set to 1.
     * <li> no other data in `b` have been altered.
     * <br/><b>Time complexity:</b> O(1).<br/>
     */
    public static void setBit(byte[] b, int i) {
        b[i / 8] |= (1 << (i % 8));
    }

    /**
     * Sets `i`-th bit of the bit vector that starts at byte `start` of `b`.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `i` >= 0 and `start` + (`i` / 8) < `b.length`<br/>
     */
    public static void setBit(byte[] b, int start, int i) {
        b[start + i / 8] |= (1 << (i % 8));
    }

    /**
     * Tests `i`-th bit of `b` and returns `true` if it is set.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `b` is a byte array.
     * <li> `i` >= 0 and (`i` / 8) < `b.length`<br/>
     * <br/><b>Time complexity:</b> O(1).<br/>
     */
    public static boolean testBit(byte[] b, int i) {
        return (b[i / 8] & (1 << (i % 8))) != 0;
    }

    /**
     * Tests `i`-th bit of the bit vector that starts at byte `start` of `b`.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `i` >= 0 and `start` + (`i` / 8) < `b.length`<br/>
     */
    public static boolean testBit(byte[] b, int start, int i) {
        return (b[start + i / 8] & (1 << (i % 8))) != 0;
    }

    /**
     * Returns `true` if every bit of `mask` is set in `value`.
     */
    public static boolean isSet(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * Rounds `i` up to a multiple of 8, the size of a long.<br/>
     * <b>Preconditions:</b>
     * <li> i is a non-negative integer no larger than Integer.MAX_VALUE - 7.
     */
    public static int roundToLong(int i) {
        return (i + 7) & 0xFFFFFFF8;
    }

    /**
     * Returns `i`-th bit of `b` without conversion<br/>
     * <br/><b>Preconditions:</b>
     * <li> `b` is a byte array.
     * <li> `i` >= 0 and (`i` / 8) < `b.length`<br/>
     * <br/><b>Time complexity:</b> O(1).<br/>
     */
    public static int getBit(byte[] b, int i) {
        return (b[i >> 3] & (1 << (i % 8)));
    }

    /**
     * Unsets `i`-th bit of `b` without altering other data in `b`<br/>
     * <br/><b>Preconditions:</b>
     * <li> `b` is a byte array.
     * <li> `i` >= 0 and (`i` / 8) < `b.length`<br/>
     * <br/><b>Postconditions</b>
     * <li> `b` has had its `i`-th bit unset.
     * <li> no other data in `b` have been altered.
     * <br/><b>Time complexity:</b> O(1).<br/>
     */
    public static void unsetBit(byte[] b, int i) {
        b[i / 8] &= ~(1 << (i % 8));
    }

    /**
     * Unsets `i`-th bit of the bit vector that starts at byte `start` of `b`.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `i` >= 0 and `start` + (`i` / 8) < `b.length`<br/>
     */
    public static void unsetBit(byte[] b, int start, int i) {
        b[start + i / 8] &= ~(1 << (i % 8));
    }

    /**
     * Sets `i`-th bit of `b` and returns the resulting value, without altering other bits of `b`<br/>
     * <br/><b>Preconditions:</b>
     * <li> `b` is a byte.
     * <li> `i` >= 0 and `i` <= 7
     * <br/><b>Postconditions</b>
     * <li> the returned result has had its `i`-th bit set to 1.
     * <br/><b>Time complexity:</b> O(1).<br/>
     */
    public static int setBit(byte b, int i) {
        return b | (1 << i);
    }

    /**
     * Returns `true` if and only if `encoding` denotes a `null` value.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `encoding` is an encoded representation of an offset-length pair.
     * <br/>
     * <br/><b>Time complexity:</b> O(1)<br/>
     */
    public static boolean isOffLenNull(long encoding) {
        return encoding == NULL_OFFLEN;
    }

    /**
     * Bundles the offset and length for `b` into a single <code>long</code>. <br/>
     * <br/><b>Preconditions:</b>
     * <li> If `b.length` > 0 then (`b.offset()` >= 0 )
     * <li> If `b.length` > 0 then ((`b.offset()` + `b.length()`) > 0)
     * <br/>
     * <br/><b>Time complexity:</b> O(1)<br/>
     */
    public static long makeOffLen(ByteArrayView b) {
        final int off = b.offset();
        final int len = b.length();
        return makeOffLen(off, len);
    }

    /**
     * Bundles the offset and length into a single <code>long</code>. <br/>
     * <br/><b>Preconditions:</b>
     * <li> If `length` > 0 then `offset` >= 0
     * <li> If `length` > 0 then (`offset` + `length`) > 0
     * <br/>
     * <br/><b>Time complexity:</b> O(1)<br/>
     */
    public static long makeOffLen(int offset, int length) {
        return ((long) offset) << 32 | length;
    }

    /**
     * Extracts the byte-offset from `offlen`.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `offlen` was returned from invoking makeOffLen.
     * <br/>
     * <br/><b>Time complexity:</b> O(1)<br/>
     */
    public static int offsetFromOffLen(long offlen) {
        return (int) (offlen >> 32);
    }

    /**
     * Extracts byte-length from `offlen`.<br/>
     * <br/><b>Preconditions:</b>
     * <li> `offlen` was returned from invoking makeOffLen.
     * <br/>
     * <br/><b>Time complexity:</b> O(1)<br/>
     */
    public static int lengthFromOffLen(long offlen) {
        return (int) offlen;
    }

    /**
     * Converts the bit encoding of a double such that both positive and negative numbers
     * are properly comparable by unsigned comparison.
     */
    public static long encodeDouble(double d) {
        long dd = Double.doubleToLongBits(d);
        dd = (dd & 0x8000000000000000L) == 0 ? dd + Long.MIN_VALUE : -dd;
        return dd;
    }

    /**
     * Restores the original bit-wise encoding of original input double after encodeDouble
     */
    public static double decodeDouble(long dd) {
        dd = (dd & 0x8000000000000000L) == 0 ? -dd : dd - Long.MIN_VALUE;
        return Double.longBitsToDouble(dd);
    }

    /**
     * Converts the bit encoding of an int such that both positive and negative numbers
     * are properly comparable by unsigned comparison.
     */
    public static int encodeInt(int i) {
        return i ^ INT_ENCODING_BIAS;
    }

    /**
     * Restores the original bit-wise encoding of original input int after encodeInt
     */
    public static int decodeInt(int encoded) {
        return encoded ^ INT_ENCODING_BIAS;
    }

    /**
     * Converts the bit encoding of a long such that both positive and negative numbers
     * are properly comparable by unsigned comparison.
     */
    public static long encodeLong(long d) {
        return d ^ LONG_ENCODING_BIAS;
    }

    /**
     * Restores the original bit-wise encoding of original input long after encodeLong
     */
    public static long decodeLong(long encoded) {
        return encoded ^ LONG_ENCODING_BIAS;
    }

}
