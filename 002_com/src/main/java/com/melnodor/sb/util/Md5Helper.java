package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds an MD5 digest from a sequence of values: strings by their UTF-8 bytes, booleans as one
 * byte.
 */
public class Md5Helper {

    private final MessageDigest digest;

    public Md5Helper() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a string; null adds the text "null". */
    public void update(String value) {
        digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    public void update(boolean value) {
        digest.update(value ? (byte) 1 : (byte) 0);
    }

    /**
     * @return the digest of everything added, as 32 hex digits; the helper starts over afterwards
     */
    public String toHexString() {
        return Util.toHexString(digest.digest());
    }
}
