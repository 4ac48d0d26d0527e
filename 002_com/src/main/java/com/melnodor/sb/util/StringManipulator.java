package com.melnodor.sb.util;

import java.util.regex.Pattern;

/**
 * Converts strings to and from the bytes that carry them in tuples, in the tuple charset (see
 * {@link Util#stringToBytes(CharSequence)}), and compiles regular expressions.
 */
public class StringManipulator {

    private static final StringManipulator INSTANCE = new StringManipulator();

    private StringManipulator() {
    }

    public static StringManipulator getManipulator() {
        return INSTANCE;
    }

    public String bytesToString(byte[] bytes, int offset, int length) {
        return Util.bytesToString(bytes, offset, length);
    }

    /**
     * @param maxChars at most this many bytes are decoded; negative means all
     */
    public String bytesToString(byte[] bytes, int offset, int length, int maxChars) {
        return Util.bytesToString(bytes, offset, length, maxChars);
    }

    /**
     * @return the number of bytes the string takes in a tuple
     */
    public int byteLength(String s) {
        return Util.stringToBytes(s).length;
    }

    /**
     * Writes the bytes of the string into the array at the offset; the caller has made room for
     * {@link #byteLength(String)} bytes.
     */
    public void copyStringIntoBytes(String s, byte[] bytes, int offset) {
        byte[] b = Util.stringToBytes(s);
        System.arraycopy(b, 0, bytes, offset, b.length);
    }

    /**
     * @param flags the flags of {@link Pattern#compile(String, int)}
     */
    public Pattern compilePattern(String pattern, int flags) {
        return Pattern.compile(pattern, flags);
    }
}
