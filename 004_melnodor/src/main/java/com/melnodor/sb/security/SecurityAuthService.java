package com.melnodor.sb.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.AuthService;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.AuthenticationException;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.net.InetAddress;
import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * Implements StreamBase xmlrpc security authorization using a Shiro realm.
 */
public class SecurityAuthService implements AuthService
{
    /**
     * Looked up once in the constructor and never null after it returns, because a missing realm
     * aborts construction.
     */
    private final AuthorizingRealm authorizingRealm;

    /**
     * Constructor for security method.
     * @param conf  Configuration file object holding configuration information
     * @throws StreamBaseException
     *  - the configured authentication realm does not exist
     */
    public SecurityAuthService(ConfFile conf) throws StreamBaseException
    {
        assert conf != null : "required parameter \"conf\" is null";

        // Closed in the finally block so it is released even when the realm lookup throws.
        SecurityProperties secProps = new SecurityProperties(conf);
        try {
            // Checked only when assertions are enabled; otherwise a null name goes straight to the
            // registry lookup.
            assert secProps.getAuthenticationRealmName() != null :
            "authentication requested with null authentication realm name";

            authorizingRealm = ShiroRealmRegistry.getInstance().getRealm(secProps.getAuthenticationRealmName());
            // An unknown realm name fails construction instead of leaving a service that cannot
            // authenticate anyone.
            if (authorizingRealm == null) {
                throw new StreamBaseException("internal error: authentication realm \"" +
                                                     secProps.getAuthenticationRealmName() +
                                                     "\" does not exist");
            }
        } finally {
            secProps.close();
        }
        Msg.notice("Enhanced Authentication is enabled");
    }

    /**
     * Called to check if a client requesting an XMLRPC command should be permitted to execute
     * the command.
     *
     * @param remoteAddress    the IP address of the requesting client
     * @param username         the username
     * @param password         the password matching the username
     * @param command          the command requested
     * @param additionalParams additional parameters associated with the requested command
     *
     * @return true if permitted, false otherwise
     * @throws AuthenticationException
     */
    @Override
    public boolean hasPermission(InetAddress remoteAddress, String username, String password,
                                 XmlRpcCommands command, List<String> additionalParams)
        throws AuthenticationException
    {
        assert remoteAddress != null : "required parameter \"remoteAddress\" is null";
        assert username != null : "required parameter \"username\" is null";
        assert command != null : "required parameter \"command\" is null";

        // A null password becomes a null char array in the token. The host is the client's textual
        // IP address.
        try {
            // Authenticate the user before checking the permission
            AuthenticationInfo ai = authorizingRealm.getAuthenticationInfo(new UsernamePasswordToken(
                                        username,
                                        (password == null ? null : password.toCharArray()),
                                        remoteAddress.getHostAddress()));
            // A null result means the realm has no account for this user, so the command is
            // denied.
            if (ai == null) {
                return false;
            }

            String sbAction = command.action.rewrite(additionalParams);
            int idx = sbAction.indexOf(' ');
            // Only the first space becomes a colon, so "x y z" becomes "x:y z"; an action with no
            // space is used as is.
            String shiroPermission = (idx != -1 ? sbAction.substring(0,idx) + ':' + sbAction.substring(idx+1) :
                                                  sbAction);
            // The permission check uses principals built from the username and realm name, not
            // from the returned info.
            return authorizingRealm.isPermitted(new SimplePrincipalCollection(username, authorizingRealm.getName()),
                                                shiroPermission);
        } catch (org.apache.shiro.authc.AuthenticationException e) {
            // A failed authentication, such as a bad password, is reported as a denial rather than
            // an exception.
            return false;
        }
    }

    /**
     * Rewrite a StreamBaseURI.  This can be used by the security implementation to add or
     * change a username or password in a StreamBaseURI.
     *
     * @param  baseURI      the StreamBaseURI object which is requested to be updated with user or password.
     *
     * @return the given StreamBaseURI object, unchanged
     * @throws URIException
     *  - a StreamBaseURI object could not be constructed as requested
     */
    @Override
    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException
    {
        // No credentials are added; callers always get back the same object they passed in.
        return baseURI;
    }

    /**
     * Nothing is held beyond the realm reference, so there is nothing to release.
     */
    @Override
    public void close()
    {
    }

    /**
     * No cached state exists, so reset has nothing to clear.
     */
    @Override
    public void reset()
    {
    }
}
