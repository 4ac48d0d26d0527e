package com.melnodor.liveview.client;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Where and as whom to connect: lv://[user[:password]@]host[:port].
 */
public class ConnectionConfig
{
    public static final int DEFAULT_PORT = 10080;
    private String host = "localhost";
    private int port = DEFAULT_PORT;
    private String username;
    private String password;

    public ConnectionConfig setUri(String uri) throws LiveViewException
    {
        try
        {
            URI u = new URI(uri.trim());
            if (!"lv".equals(u.getScheme()) || u.getHost() == null)
                throw LiveViewExceptionType.INVALID_URI.error(uri, "expected lv://host[:port]");
            host = u.getHost();
            port = u.getPort() < 0 ? DEFAULT_PORT : u.getPort();
            // Credentials are reset first, so a URI without user info drops any that an earlier
            // call or setter gave.
            username = null;
            password = null;
            if (u.getUserInfo() != null)
            {
                // The limit of 2 keeps every later colon in the password: user info "u:p:q" gives
                // user u and password "p:q".
                String[] up = u.getUserInfo().split(":", 2);
                username = up[0];
                password = up.length > 1 ? up[1] : null;
            }
            return this;
        }
        catch (URISyntaxException e)
        {
            throw LiveViewExceptionType.INVALID_URI.error(e, uri, e.getMessage());
        }
    }

    public String getUri()
    {
        String user = username == null ? "" : username + (password == null ? "" : ":" + password) + "@";
        return "lv://" + user + host + ":" + port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
