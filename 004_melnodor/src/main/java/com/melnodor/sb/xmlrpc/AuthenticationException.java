package com.melnodor.sb.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Msg;

/**
 * A caller could not be authenticated, or its credentials do not permit a command.
 */
public class AuthenticationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The user may not run the command. */
    public AuthenticationException(XmlRpcCommands command, String username) {
        super(Msg.format("User {0} is not permitted to run {1}", username, command.getMethodName()));
    }
}
