/*
 * String helpers for expression evaluation: decoding and encoding strings as bytes, edit distance,
 * trimming a chosen set of characters, case conversion, ordering and hashing, and conversion
 * between dotted-quad IPv4 text and a numeric address. All methods are static and independent of
 * one another. The only shared state is the sms manipulator, which every byte conversion goes
 * through, so a byte length it reports matches the bytes it writes. fromBytes, lengthInBytes,
 * trim, the case methods, compareTo and hashCode accept null and return null, 0 or a fixed value.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;

import java.text.MessageFormat;
import java.util.Arrays;

public class StrUtil {

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private StrUtil() {}

    private static final StringManipulator sms = StringManipulator
            .getManipulator();

    /**
     * A null array gives null; otherwise the whole array is decoded through the range overload,
     * which also does the bounds checks.
     */
    public static String fromBytes(byte[] b) throws EvalException {
        return ((b == null) ? null : fromBytes(b, 0, b.length));
    }

    /**
     * returns the minimum number of single character insertions, deletions
     * and replacements required to transform string A to string B (the
     * Levenshtein distance).
     * 
     * for e.g.
     * 
     * To transform ab to az = replace b with z, 1 operation will be required.
     * 
     * To transform ab to abc = append c to ab, 1 operation will be required.
     * 
     * cost of each operation of deletion and insertion will be 1, cost of
     * changing one character to another character during replace will be either
     * one or zero
     */

    public static int getEditDistance(String strA, String strB) {
        // The table has one extra row and column for empty prefixes: dis[a][b] holds the distance
        // between the first a chars of strA and the first b chars of strB. Memory grows with the
        // product of the two lengths, and null arguments fail on length().
        int nRows = strA.length() + 1;
        int nCols = strB.length() + 1;
        int dis[][] = new int[nRows][nCols];

        // Turning a prefix into the empty string costs one deletion per char, and building a
        // prefix from empty costs one insertion per char.
        for (int a = 0; a < nRows; a++) {
            dis[a][0] = a;
        }
        for (int b = 0; b < nCols; b++) {
            dis[0][b] = b;
        }
        for (int a = 1; a < nRows; a++) {
            for (int b = 1; b < nCols; b++) {
                // Each cell takes the cheapest of an insertion (left cell plus 1), a deletion
                // (cell above plus 1), or the diagonal plus 0 on a match and 1 on a replacement.
                // For "ab" to "az", dis[2][2] = dis[1][1] + 1 = 0 + 1 = 1.
                dis[a][b] = min(dis[a][b - 1] + 1, dis[a - 1][b] + 1,
                        dis[a - 1][b - 1]
                                + (strA.charAt(a - 1) == strB.charAt(b - 1) ? 0
                                        : 1));
            }
        }
        return (dis[strA.length()][strB.length()]);
    }

    private static int min(int a, int b, int c) {
        return (((a < b) ? ((a < c) ? a : c) : ((b < c) ? b : c)));
    }

    public static String fromBytes(byte[] b, int off, int len)
            throws EvalException {
        if (b == null) {
            return (null);
        }
        // Bad ranges are reported as a TupleException wrapped in an EvalException, so callers see
        // a tuple verification failure.
        if (off < 0) {
            throw new EvalException(new TupleException(Msg.format(
                    "tuple verify failed: invalid string offset: {0,number,#}",
                    new Object[] { off })));
        }
        // The range must lie inside the array. For example, offset 3 with length 4 on a 6-byte
        // array fails because 3 + 4 > 6.
        if (len < 0 || b.length < off + len) {
            throw new EvalException(new TupleException(Msg.format(
                    "tuple verify failed: invalid string length: {0,number,#}",
                    new Object[] { len })));
        }
        return (sms.bytesToString(b, off, len));
    }

    /**
     * Writes a length-prefixed string: an int byte count, then the bytes copied straight into the
     * output's buffer, then the position is moved past them to the next word boundary.
     */
    public static void writeToNetwork(ByteOrderedDataOutput out, String s) {
        int dataLen = sms.byteLength(s);
        out.writeInt(dataLen);
        // The buffer is fetched only after ensureSpace, so the bytes go into the array that has
        // room for dataLen bytes past the current position.
        out.ensureSpace(dataLen);

        byte[] bytes = out.getBuffer();
        // The bytes start right after the length int; intoBytes writes them without moving the
        // position, which is why it is set explicitly afterward.
        int dataOffset = out.getPosition();

        intoBytes(s, bytes, dataOffset);

        // the next write starts on a word boundary
        out.setPosition(BitOps.roundToWord(dataOffset + dataLen));
    }

    public static void intoBytes(String s, byte[] bytes, int dataOffset) {
        assert s != null : Arrays.toString(bytes) + ":" + dataOffset;
        assert bytes != null : s + ":" + dataOffset;
        // These checks run only with assertions enabled; an empty string is allowed at any offset,
        // such as the very end of the buffer.
        assert (s.length() == 0) || (0 <= dataOffset && dataOffset < bytes.length) : s
                + ":" + bytes.length + ":" + dataOffset;
        sms.copyStringIntoBytes(s, bytes, dataOffset);

    }

    public static int lengthInBytes(String s) {
        // A null string counts as zero bytes.
        return ((s == null) ? 0 : sms.byteLength(s));
    }

    /**
     * Strips any char that appears in ws, not only whitespace, from the right end if right is set
     * and from the left end if left is set.
     */
    public static String trim(String str, String ws, boolean left,
            boolean right) {
        if (str == null || ws == null) {
            return null;
        }
        int strLength = str.length();
        int wsLength = ws.length();
        if (strLength == 0 || wsLength == 0) {
            return str;
        }

        int roff = strLength - 1;
        int loff = 0;

        if (right) {
            // Scan from the end of the string
            scanRight: while (roff >= 0) {
                // If the char at roff is in the set, step left and rescan; the first char not in
                // the set stops the right scan.
                for (int i = 0; i < wsLength; i++) {
                    if (str.charAt(roff) == ws.charAt(i)) {
                        roff--;
                        continue scanRight;
                    }
                }
                break scanRight;
            }
        }

        // The left scan stops at roff so it never crosses the right trim. For trim("xxaxx", "x",
        // true, true), roff goes 4 to 2 and loff 0 to 2, giving "a". If every char is in the set,
        // roff ends at -1, the left loop never runs, and the result is "".
        if (left) {
            // Scan from the beginning of the string
            scanLeft: while (loff <= roff) {
                for (int i = 0; i < wsLength; i++) {
                    if (str.charAt(loff) == ws.charAt(i)) {
                        loff++;
                        continue scanLeft;
                    }
                }
                break scanLeft;
            }

        }

        return str.substring(loff, roff + 1);

    }

    /**
     * Both case methods pass null through and otherwise use String's default-locale conversion.
     */
    public static String toUpperCase(String s) {
        if (s == null) {
            return null;
        }
        return s.toUpperCase();
    }

    public static String toLowerCase(String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase();
    }

    /**
     * Capacity for the longest dotted quad, 15 chars.
     */
    private static final int ADDR_STRING_LENGTH = "xxx.xxx.xxx.xxx".length();

    private static final long OCTET_BASE = 0x100; // 256

    /**
     * Place value of the most significant octet, 256^3.
     */
    private static final long INITIAL_OCTET_BASE = OCTET_BASE * OCTET_BASE
            * OCTET_BASE; // 16777216

    /**
     * Exclusive upper bound, 2^32; valid addresses lie in 0 to 2^32 - 1.
     */
    private static final long MAX_ADDR_NUMBER = OCTET_BASE * OCTET_BASE
            * OCTET_BASE * OCTET_BASE; // 4294967296

    public static String inetNtoA(long addr) throws EvalException {
        StringBuilder sb = new StringBuilder(ADDR_STRING_LENGTH);

        if (addr < 0 || MAX_ADDR_NUMBER <= addr) {
            throw new EvalException(MessageFormat.format(
                    "inet_ntoa arg out of bounds: {0}", addr));
        }

        long octetBase = INITIAL_OCTET_BASE;

        for (int i = 3; i >= 0; i--) {
            long octet = addr / octetBase;

            boolean leading = true;
            long stringBase = 100;
            // Emits hundreds, tens and ones digits, dropping leading zeros but always keeping the
            // ones digit, so 7 gives "7", 0 gives "0" and 105 gives "105".
            for (int j = 2; j >= 0; j--) {
                long digit = octet / stringBase;
                // skip leading zeros, but always print the last digit
                if ((digit != 0) || !leading || (0 == j)) {
                    sb.append((char) (digit + '0'));
                    leading = false;
                }
                octet = octet % stringBase;
                stringBase = stringBase / 10;
            }
            if (i > 0) {
                sb.append('.');
            }

            // Drops the octet just printed and moves the base down by one octet for the next pass.
            addr = addr % octetBase;
            octetBase = octetBase / OCTET_BASE;
        }

        return sb.toString();
    }

    public static long inetAtoN(String str) throws EvalException {
        long ret = 0;
        int digitsFound = 0;
        long octet = 0;
        int dotsFound = 0;

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                digitsFound++;
                octet = octet * 10 + (c - '0');
            } else if (c == '.' && digitsFound > 0) {
                if (octet > 255) {
                    throw new EvalException(
                            "inet_aton input contains an octet larger than 255");
                }
                digitsFound = 0;
                dotsFound++;
                ret = ret * OCTET_BASE + octet;
                octet = 0;
            } else {
                // Any char other than a digit or dot, or a dot with no digits before it (a leading
                // dot or ".."), is rejected.
                throw new EvalException(
                        "inet_aton input is not a valid full-length dotted-quad IPv4 address");
            }

        }

        // A trailing dot leaves digitsFound at 0, and anything other than exactly three dots is
        // not a full dotted quad.
        if (digitsFound == 0 || dotsFound != 3) {
            throw new EvalException(
                    "inet_aton input is not a valid full-length dotted-quad IPv4 address");
        }

        // The last octet has no dot after it, so its range check and fold happen here.
        if (octet > 255) {
            throw new EvalException(
                    "inet_aton input contains an octet larger than 255");
        }

        ret = ret * OCTET_BASE + octet;

        return ret;
    }

    /**
     * Compares two strings lexicographically, as {@link String#compareTo(String)}
     * does. Two null strings are equal, and a null string precedes any
     * non-null string.
     * 
     * @param a
     *            The first string
     * @param b
     *            The other string
     * @return A negative or positive integer depending on which string is
     *         greater, or zero if they are equal
     */
    public static int compareTo(String a, String b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }

    public static int hashCode(String a) {
        if (a == null) {
            // A null string hashes to a fixed constant instead of calling hashCode on it.
            return 0xdeadbeef;
        }
        return a.hashCode();
    }

}
