package com.melnodor.sb.util;

/**
 * An {@link Md5Helper} that logs, at debug level, each value it adds and the resulting digest.
 */
public class Md5HelperDebug extends Md5Helper {

    @Override
    public void update(String value) {
        Msg.debug("md5 update: {0}", value);
        super.update(value);
    }

    @Override
    public void update(boolean value) {
        Msg.debug("md5 update: {0}", value);
        super.update(value);
    }

    @Override
    public String toHexString() {
        String hex = super.toHexString();
        Msg.debug("md5 digest: {0}", hex);
        return hex;
    }
}
