package com.melnodor.sb.util.security;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

/**
 * Turns a configured secret (a password in an adapter configuration or property) into clear text
 * through the node's master secret: a plain value comes back as given, a value the node cannot
 * decipher is refused.
 */
public class SBDecipherImpl implements SBDecipher {

    @Override
    public String getClearText(String text) throws DecipherException {
        try {
            return MasterSecretManager.getInstance().decryptIfNeeded(text);
        } catch (SecurityRuntimeException e) {
            throw new DecipherException(e.getMessage(), e);
        }
    }
}
