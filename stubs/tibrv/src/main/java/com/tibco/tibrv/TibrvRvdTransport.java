// Stand-in for com.tibco.tibrv.TibrvRvdTransport of the Rendezvous Java API: a transport through a Rendezvous
// daemon. Daemons on this machine are started on demand in this process (as rvd starts for a local client); a daemon
// on another host cannot be reached. Transports on one service and network reach each other's listeners.
package com.tibco.tibrv;

import java.net.InetAddress;

public class TibrvRvdTransport extends TibrvTransport {
    private final String service;
    private final String network;
    private final String daemon;

    public TibrvRvdTransport() throws TibrvException {
        this(null, null, null);
    }

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        super(networkKey(service, network, daemon));
        this.service = service;
        this.network = network;
        this.daemon = daemon;
    }

    private static String networkKey(String service, String network, String daemon) throws TibrvException {
        String d = daemon == null ? "" : daemon.trim();
        String spec = d.startsWith("tcp:") ? d.substring(4) : d;
        int colon = spec.lastIndexOf(':');
        String host = colon < 0 ? "" : spec.substring(0, colon);
        String port = colon < 0 ? spec : spec.substring(colon + 1);
        if (!port.isEmpty() && !port.chars().allMatch(Character::isDigit)) {
            throw new TibrvException("Invalid daemon: " + daemon, TibrvException.INVALID_ARG);
        }
        if (!isThisMachine(host)) {
            throw new TibrvException(String.format("Could not create transport: no daemon reachable at %s", d),
                TibrvException.DAEMON_NOT_CONNECTED);
        }
        String s = service == null || service.trim().isEmpty() ? "7500" : service.trim();
        return s + ";" + (network == null ? "" : network.trim());
    }

    private static boolean isThisMachine(String host) {
        if (host.isEmpty() || host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1")
            || host.equals("[::1]")) {
            return true;
        }
        try {
            return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            return false;
        }
    }

    public String getService() {
        return service;
    }

    public String getNetwork() {
        return network;
    }

    public String getDaemon() {
        return daemon;
    }
}
