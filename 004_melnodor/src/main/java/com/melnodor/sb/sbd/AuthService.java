/*
 * Contract for authentication back ends: decide whether a user may run an XmlRpc command, add
 * credentials to client URIs, and clear or reset any cached state.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.xmlrpc.AuthenticationException;

import java.net.InetAddress;
import java.util.List;

public interface AuthService {

    public abstract boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command, List<String> additionalParams) throws AuthenticationException;

    public abstract StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException;

    public abstract void close();

    public abstract void reset();

}
