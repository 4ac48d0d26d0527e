// Stand-in for com.tibco.eftl.EFTL of the eFTL Java client: the library version, the SSL trust store and connect.
// eFTL servers named by a URL on this machine run in this process (one per port and channel path); a server on
// another host cannot be reached.
package com.tibco.eftl;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Properties;

public final class EFTL {
    public static final String PROPERTY_CLIENT_ID = "client_id";
    public static final String PROPERTY_DURABLE_TYPE = "type";
    public static final String PROPERTY_DURABLE_KEY = "key";
    public static final String DURABLE_TYPE_SHARED = "shared";
    public static final String DURABLE_TYPE_LAST_VALUE = "last-value";

    private static volatile KeyStore trustStore;

    private EFTL() {
    }

    public static String getVersion() {
        return "eFTL 6.10.0 (stand-in)";
    }

    public static void setSSLTrustStore(KeyStore keyStore) {
        trustStore = keyStore;
    }

    /**
     * Connects to the server at the URL (ws, wss, http or https); the listener hears of the outcome on the
     * connection's own thread.
     *
     * @throws IllegalArgumentException if the URL is no valid eFTL URL
     */
    public static void connect(String url, Properties properties, ConnectionListener listener) {
        URI uri;
        try {
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!scheme.matches("wss?|https?") || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an eFTL URL: " + url);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : scheme.endsWith("s") ? 443 : 80;
        String clientId = properties.getProperty(PROPERTY_CLIENT_ID);
        ServerConnection connection = new ServerConnection(clientId, listener);
        if (!isThisMachine(uri.getHost())) {
            connection.refuse(1006, String.format("Unable to connect to %s:%d", uri.getHost(), port));
            return;
        }
        String channel = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        Server.of(port + channel).connect(connection);
    }

    private static boolean isThisMachine(String host) {
        if (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
            return true;
        }
        try {
            return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            return false;
        }
    }
}
