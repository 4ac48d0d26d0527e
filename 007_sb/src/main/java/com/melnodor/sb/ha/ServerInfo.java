/*
 * Describes one remote heartbeat peer by host, port and endpoint id, and records the last sequence
 * number and leadership status taken from its latest message. The constructors all reduce a
 * connected socket, channel or address to a host and a port. The resulting host:port key alone
 * drives equality, hashing and the host field of toString.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.Constants;
import com.melnodor.sb.util.Msg;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Holds information about HA servers, and is also used
 * to track health information about those servers.
 */
public class ServerInfo implements HAEndpointInfo {
    private final String host;
    private final int port;
    /**
     * Fixed at construction, so two records for the same host and port are equal even when their
     * endpoint ids or statuses differ.
     */
    private final String key;
    /**
     * Null until update is first called.
     */
    private Constants.LeadershipStatus leadershipStatus;
    /**
     * 0 until update is first called.
     */
    private long lastSeqNum;
    private final String endpointId;

    /**
     * Given an endpoint id and a _connected_ socket, initializes the server info.
     */
    public ServerInfo(String endpointId, Socket sock) {
        // An unconnected socket has a null remote address, so only a connected socket can be
        // passed.
        this(endpointId, (InetSocketAddress) sock.getRemoteSocketAddress());
    }

    public ServerInfo(String endpointId, DatagramSocket sock) {
        this(endpointId, (InetSocketAddress) sock.getRemoteSocketAddress());
    }

    public ServerInfo(String endpointId, SocketChannel chan) {
        this(endpointId, (InetSocketAddress) chan.socket().getRemoteSocketAddress());
    }

    public ServerInfo(String endpointId, InetSocketAddress iaddr) {
        // getHostName may perform a reverse name lookup when the address was built from an IP
        // alone.
        this(endpointId, iaddr.getHostName(), iaddr.getPort());
    }

    public ServerInfo(String endpointId, InetAddress address, int port) {
        this(endpointId, address.getHostName(), port);
    }

    public ServerInfo(String endpointId, String host, int port) {
        this.endpointId = endpointId;
        this.host = host;
        this.port = port;
        this.key = genKey();
    }

    private String genKey() {
        return host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public long getLastSeqNum() {
        return lastSeqNum;
    }

    @Override
    public Constants.LeadershipStatus getLeadershipStatus() {
        return leadershipStatus;
    }

    /**
     * Overwrites both fields from every message. The endpoint check runs only with assertions
     * enabled.
     */
    public void update(HeartbeatMessage message) {
        this.leadershipStatus = message.getLeadershipStatus();

        this.lastSeqNum = message.getSeqNum();

        // Should not be able to change endpoints without creating a new object
        assert endpointId.equals(message.getEndpointId()) : Msg.format("expected endpoint {0} got {1}", endpointId, message.getEndpointId());
    }

    @Override
    public String getEndpointId() {
        return endpointId;
    }

    @Override
    public String toString() {
        return Msg.format("host={0}; leadershipStatus={1}; seqNum={2}; endpoint={3}", key,
                leadershipStatus, lastSeqNum, endpointId);
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal records hash alike in sets and maps.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerInfo && key.equals(((ServerInfo) o).key);
    }
}
