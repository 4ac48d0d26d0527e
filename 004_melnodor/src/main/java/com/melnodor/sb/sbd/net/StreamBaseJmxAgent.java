package com.melnodor.sb.sbd.net;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * The JMX agent the server registers its management beans with: the JVM's platform MBean server,
 * so JMX clients that attach to the process see them.
 */
public class StreamBaseJmxAgent {
    private static final StreamBaseJmxAgent DEFAULT = new StreamBaseJmxAgent(ManagementFactory.getPlatformMBeanServer());

    private final MBeanServer mbeanServer;

    private StreamBaseJmxAgent(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    public static StreamBaseJmxAgent getDefault() {
        return DEFAULT;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }
}
