package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;

import java.io.EOFException;
import java.io.IOException;

// Client-package protected methods that help workaround platform differences
class PlatformWorkarounds {
    private PlatformWorkarounds() {
        // static methods only, prevent instantiation
    }
    
    // Message prefixes of IOExceptions that are treated as end-of-file
    private static String[] EOF_STRINGS = {
        "Connection reset by peer",
        "An existing connection was forcibly closed by the remote host",
    };
    
    /**
     * True for any EOFException, or when the message begins with one of EOF_STRINGS. The match is
     * a case-sensitive prefix test. A null message yields false unless the exception is an
     * EOFException.
     */
    static boolean isEOFException(IOException e) {
        if (e instanceof EOFException) {
            Msg.debug("IsEOFException: true");
            return true;
        }
        if (e.getMessage() != null) {
            for (int i=0; i<EOF_STRINGS.length; i++) {
                if (e.getMessage().startsWith(EOF_STRINGS[i])) {
                    Msg.debug("isEOFException: message matches: {0}", EOF_STRINGS[i]);
                    return true;
                }
            }
        }
        
        Msg.debug("isEOFException: false");
        return false;
    }
}
