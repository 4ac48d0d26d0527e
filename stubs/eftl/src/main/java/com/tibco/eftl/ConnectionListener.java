// Stand-in for com.tibco.eftl.ConnectionListener of the eFTL Java client: told when a connection opens, closes,
// reconnects or meets an error.
package com.tibco.eftl;

public interface ConnectionListener {
    void onConnect(Connection connection);

    void onDisconnect(Connection connection, int code, String reason);

    void onReconnect(Connection connection);

    void onError(Connection connection, int code, String reason);
}
