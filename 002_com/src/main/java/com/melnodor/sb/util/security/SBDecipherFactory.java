package com.melnodor.sb.util.security;

/**
 * Makes the decipher of configured secrets.
 */
public class SBDecipherFactory {

    private SBDecipherFactory() {
    }

    /**
     * The decipher of the node's master secret.
     */
    public static SBDecipher makeDefaultCipher() {
        return new SBDecipherImpl();
    }
}
