/*
 * Opens a LiveViewConnection from a URI string or from a ConnectionConfig; the private constructor
 * leaves only the static methods.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.LiveViewConnectionImpl;

/**
 * Opens connections to LiveView servers.
 */
public class LiveViewConnectionFactory
{
    private LiveViewConnectionFactory()
    {
    }

    public static LiveViewConnection getConnection(String uri) throws LiveViewException
    {
        // The string is parsed into a fresh config first, so a bad URI throws INVALID_URI before
        // any socket is opened.
        return getConnection(new ConnectionConfig().setUri(uri));
    }

    public static LiveViewConnection getConnection(ConnectionConfig config) throws LiveViewException
    {
        // Returns only after the socket has connected and the server has accepted the hello
        // request.
        return new LiveViewConnectionImpl(config);
    }
}
