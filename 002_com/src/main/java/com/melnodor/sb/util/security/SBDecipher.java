package com.melnodor.sb.util.security;

import com.melnodor.sb.StreamBaseException;

/**
 * Turns a configured secret into clear text.
 */
public interface SBDecipher {

    String getClearText(String text) throws StreamBaseException;
}
