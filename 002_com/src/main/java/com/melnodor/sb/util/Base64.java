package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet). By default encoded text is broken into lines of 76
 * characters; the option {@link #DONT_BREAK_LINES} gives one line.
 */
public final class Base64 {

    /** Option: no line breaks in the encoded text. */
    public static final int DONT_BREAK_LINES = 8;

    private static final int MAX_LINE_LENGTH = 76;

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0, source.length, 0);
    }

    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source, 0, source.length, options);
    }

    public static String encodeBytes(byte[] source, int off, int len) {
        return encodeBytes(source, off, len, 0);
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        byte[] part = java.util.Arrays.copyOfRange(source, off, off + len);
        java.util.Base64.Encoder enc = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder()
            : java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] { '\n' });
        return new String(enc.encode(part), StandardCharsets.US_ASCII);
    }

    /**
     * Decodes Base64 text; white space in it is skipped.
     *
     * @return the decoded bytes, or null if s is null or not valid Base64
     */
    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
